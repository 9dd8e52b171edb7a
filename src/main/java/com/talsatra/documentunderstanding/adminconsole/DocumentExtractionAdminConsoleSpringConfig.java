/*
 * Wires up the admin console's Textract region beans. An HTTP client built from a builder supplier
 * feeds a single TextractRegionsMetadataRequestor. That one requestor serves both the delegate
 * behind the regions-metadata expression function and the enhanced-OCR support service behind the
 * current-region function. The builder supplier, the service configuration and the encryption
 * service are not defined here, so the context must resolve them, for example from the imported
 * configurations. Spring beans are singletons by default, so one requestor and one support-service
 * cache serve every caller.
 */
package com.talsatra.documentunderstanding.adminconsole;

import com.talsatra.documentunderstanding.adminconsole.awstextract.CurrentRegionSupportedFunction;
import com.talsatra.documentunderstanding.adminconsole.awstextract.EnhancedOcrSupportService;
import com.talsatra.documentunderstanding.adminconsole.awstextract.EnhancedOcrSupportServiceImpl;
import com.talsatra.documentunderstanding.adminconsole.awstextract.TextractRegionsMetadataDelegate;
import com.talsatra.documentunderstanding.adminconsole.awstextract.TextractRegionsMetadataFunction;
import com.talsatra.documentunderstanding.adminconsole.awstextract.TextractRegionsMetadataRequestor;
import com.talsatra.documentunderstanding.adminconsole.client.AdminConsoleHttpClient;
import com.talsatra.documentunderstanding.adminconsole.ix.DocumentUnderstandingIxConverter;
import com.talsatra.documentunderstanding.client.ProxiedHttpClientSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionSpringConfig;

import java.util.function.Supplier;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DocumentUnderstandingCommonSpringConfig.class,
         ProxiedHttpClientSpringConfig.class,
         DocumentExtractionEncryptionSpringConfig.class
})
public class DocumentExtractionAdminConsoleSpringConfig {

    @Bean
    public AdminConsoleHttpClient adminConsoleHttpClient(Supplier<HttpClientBuilder> httpClientBuilderSupplier) {
        return new AdminConsoleHttpClient(httpClientBuilderSupplier);
    }

    // The requestor reads the service URL once, in its constructor. A configuration change made
    // after startup therefore does not reach this singleton.
    @Bean
    public TextractRegionsMetadataRequestor availableTextractRegionsRequestor(
            AdminConsoleHttpClient adminConsoleRestClient,
            DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration) {
        return new TextractRegionsMetadataRequestor(adminConsoleRestClient, documentExtractionTalsatraServiceConfiguration);
    }

    // The delegate uses the same requestor instance as the support service, so both send the same
    // GET to the same URL.
    @Bean
    public TextractRegionsMetadataDelegate textractRegionsMetadataDelegate(
            TextractRegionsMetadataRequestor regionsMetadataRequestor) {
        return new TextractRegionsMetadataDelegate(regionsMetadataRequestor);
    }

    // A single instance matters here because the implementation caches the region-supported answer
    // in an instance field. One instance therefore answers for every evaluation of
    // currentRegionSupported.
    @Bean
    public EnhancedOcrSupportService enhancedOcrSupportService(TextractRegionsMetadataRequestor regionsMetadataRequestor){
        return new EnhancedOcrSupportServiceImpl(regionsMetadataRequestor);
    }

    // Every evaluation of this function sends a fresh metadata request through the delegate.
    // Nothing is cached on this path.
    @Bean
    public TextractRegionsMetadataFunction textractRegionsMetadataFunction(
            TextractRegionsMetadataDelegate textractRegionsMetadataDelegate) {
        return new TextractRegionsMetadataFunction(textractRegionsMetadataDelegate);
    }

    @Bean
    public CurrentRegionSupportedFunction currentRegionSupportedFunction(
            EnhancedOcrSupportService enhancedOcrSupportService) {
        return new CurrentRegionSupportedFunction(enhancedOcrSupportService);
    }

    // The converter depends only on the encryption service, which this class does not define.
    @Bean
    public DocumentUnderstandingIxConverter documentUnderstandingIxConverter(
            DocumentExtractionEncryptionService encryptionService) {
        return new DocumentUnderstandingIxConverter(encryptionService);
    }
    
}
