/*
 * Spring configuration that registers the results validators, the external service configuration
 * adapter and the client provider. Beans this class does not define, such as HttpClientFunction,
 * the credentials generator supplier, the ML service client and the processor id resolver factory,
 * must be resolved from other beans in the context, such as those the imported configurations add.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.V1ResultsValidator;
import com.talsatra.documentunderstanding.client.google.v1.processor.CoreProcessorIdResolverFactory;
import com.talsatra.documentunderstanding.client.google.v1.processor.DocumentExtractionGoogleProcessorSpringConfig;
import com.talsatra.documentunderstanding.client.google.v1beta3.Beta3ResultsValidator;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceClient;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingLocalizer;
import com.talsatra.documentunderstanding.configuration.ExternalServiceConfigurationAdapter;
import com.appiancorp.security.ssl.SslSpringConfig;
import com.appiancorp.suite.SuiteSpringConfig;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Removing one of these imports can leave a bean parameter below without a definition and make
 * context startup fail, unless that bean is defined elsewhere.
 */
@Configuration
@Import({
        TalsatraMlServiceSpringConfig.class,
        DocumentUnderstandingCommonSpringConfig.class,
        ProxiedHttpClientSpringConfig.class,
        SslSpringConfig.class,
        SuiteSpringConfig.class,
        DocumentExtractionGoogleProcessorSpringConfig.class
})
public class DocumentUnderstandingClientSpringConfig {

    // Wraps the suite's document extraction configuration; the provider reads Google settings
    // through this adapter.
    @Bean
    public ExternalServiceConfigurationAdapter externalServiceConfigurationAdapter(DocumentExtractionConfiguration documentExtractionConfiguration) {
        return new ExternalServiceConfigurationAdapter(documentExtractionConfiguration);
    }

    // Built from the same content adapter and limits configuration as the v1 validator; each is
    // injected by type into the provider.
    @Bean
    public Beta3ResultsValidator beta3ResultsValidator(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                                    DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration) {
       return new Beta3ResultsValidator(contentServiceAdapter, documentExtractionLimitsConfiguration);
    }

    // Same pattern for the v1 validator, consumed by the v1 interpreter.
    @Bean
    public V1ResultsValidator v1ResultsValidator(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                                 DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration) {
        return new V1ResultsValidator(contentServiceAdapter, documentExtractionLimitsConfiguration);
    }

    @Bean
    public DocumentUnderstandingClientProvider documentUnderstandingClientProvider(
            DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
            ExternalServiceConfigurationAdapter externalServiceConfigurationAdapter,
            HttpClientFunction httpClientFunction,
            Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier,
            DocumentUnderstandingLocalizer documentUnderstandingLocalizer,
            DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration,
            TalsatraMlServiceClient talsatraMlServiceClient,
            Beta3ResultsValidator beta3ResultsValidator,
            V1ResultsValidator v1ResultsValidator,
            CoreProcessorIdResolverFactory processorIdResolverFactory) {
        // The provider constructor takes the limits configuration before the localizer, the
        // reverse of this method's parameter order; the call maps them by position, not by name.
        return new DocumentUnderstandingClientProvider(contentServiceAdapter,
                externalServiceConfigurationAdapter,
                httpClientFunction,
                scopedCredentialsGeneratorSupplier,
                documentExtractionLimitsConfiguration,
                documentUnderstandingLocalizer, talsatraMlServiceClient, beta3ResultsValidator,
                v1ResultsValidator,
                processorIdResolverFactory);
    }
}
