/*
 * Spring configuration that builds the shared document-understanding beans: metrics collectors,
 * localizer, extraction folder, content service adapter, and limits, service and feature-toggle
 * configuration. It imports the legacy-services and shared Talsatra configurations alongside itself.
 * The folder and the adapter depend on LegacyServiceProvider, and the adapter also takes the
 * folder bean, so Spring creates the folder first.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.common.config.TalsatraLegacyServicesSpringConfig;
import com.appiancorp.common.config.TalsatraSharedSpringConfig;
import com.appiancorp.common.config.LegacyServiceProvider;
import com.appiancorp.core.configuration.FeatureToggles;
import com.appiancorp.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TalsatraLegacyServicesSpringConfig.class, TalsatraSharedSpringConfig.class})
public class DocumentUnderstandingCommonSpringConfig {

  @Bean
  public DocExtractProductMetricsCollector docExtractProductMetricsCollector() {
    return new DocExtractProductMetricsCollectorImpl();
  }

  @Bean
  public DocumentUnderstandingLocalizer getDocumentUnderstandingLocalizer(ServiceContextProvider serviceContextProvider) {
    return new DocumentUnderstandingLocalizer(serviceContextProvider);
  }

  @Bean
  public DocumentExtractionFolder documentExtractionFolder(LegacyServiceProvider legacyServiceProvider) {
    // A method reference is passed instead of a service, so getContentService is called each time
    // the folder uses it, not once at wiring.
    return new DocumentExtractionFolderImpl(legacyServiceProvider::getContentService);
  }

  @Bean
  public DocumentUnderstandingContentServiceAdapter contentServiceAdapter(LegacyServiceProvider legacyServiceProvider,
      DocumentExtractionFolder documentExtractionFolder) {
    // The adapter uploads JSON documents into the folder returned by the injected
    // documentExtractionFolder bean and fetches the extended content service lazily through this
    // supplier.
    return new DocumentUnderstandingContentServiceAdapter(legacyServiceProvider::getExtendedContentService,
        documentExtractionFolder);
  }

  @Bean
  public DocumentExtractionFolderConfiguration documentExtractionFolderConfiguration() {
    return new DocumentExtractionFolderConfiguration();
  }

  @Bean
  public DocExtractStorageMetricsCollector docExtractStorageMetricsCollector() {
    return new DocExtractStorageMetricsCollector();
  }

  @Bean
  public DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration() {
    return new DocumentExtractionLimitsConfigurationImpl();
  }

  @Bean
  public DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration() {
    return new DocumentExtractionTalsatraServiceConfigurationImpl();
  }

  @Bean
  public DocumentExtractionFeatureToggles documentExtractionFeatureToggles(FeatureToggles featureToggles) {
    return new DocumentExtractionFeatureTogglesImpl(featureToggles);
  }
}
