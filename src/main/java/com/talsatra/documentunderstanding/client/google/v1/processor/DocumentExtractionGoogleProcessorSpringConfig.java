/*
 * Registers the Spring beans that link Document AI processor clients to processor-ID resolution.
 * Their inputs come from the imported HTTP-client, admin-console and common configurations. The
 * client-factory bean is built from an HttpClientFunction and a credentials-generator supplier.
 * The resolver-factory bean depends on that factory plus the IX converter, so Spring must create
 * the client factory first.
 */
package com.talsatra.documentunderstanding.client.google.v1.processor;

import com.talsatra.documentunderstanding.adminconsole.DocumentExtractionAdminConsoleSpringConfig;
import com.talsatra.documentunderstanding.adminconsole.ix.DocumentUnderstandingIxConverter;
import com.talsatra.documentunderstanding.client.HttpClientFunction;
import com.talsatra.documentunderstanding.client.ProxiedHttpClientSpringConfig;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.processor.impl.ProcessorClientFactoryImpl;
import com.talsatra.documentunderstanding.client.google.v1.processor.impl.ProcessorIdResolverFactoryImpl;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Creates beans needed for dealing with document processors in Google Cloud project.
 */
@Configuration
@Import({ProxiedHttpClientSpringConfig.class, DocumentExtractionAdminConsoleSpringConfig.class, DocumentUnderstandingCommonSpringConfig.class})
public class DocumentExtractionGoogleProcessorSpringConfig {
    @Bean
    ProcessorClientFactory processorClientFactoryImpl(final HttpClientFunction httpClientFunction,
                                                      final Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier) {
        return new ProcessorClientFactoryImpl(httpClientFunction, scopedCredentialsGeneratorSupplier);
    }

    // The bean is declared as the concrete type, so the one instance can be injected wherever
    // either resolver-factory interface it implements is needed.
    @Bean
    ProcessorIdResolverFactoryImpl processorIdResolverFactoryImpl(final DocumentUnderstandingIxConverter ixConverter,
                                                                  final ProcessorClientFactory processorClientFactory) {
        return new ProcessorIdResolverFactoryImpl(ixConverter, processorClientFactory);
    }
}
