/*
 * Spring wiring for the Talsatra ML path: the REST client and request factory feed the downloader,
 * and the downloader plus the interpreter make up TalsatraMlServiceClient. Collaborators not built
 * here, such as the content service adapter, the configurations, the feature toggles and the HTTP
 * client factory, are resolved from the context, which imports three other configurations.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.client.HttpClientFunction;
import com.talsatra.documentunderstanding.client.ProxiedHttpClientSpringConfig;
import com.talsatra.documentunderstanding.client.service.kvp.TalsatraMlServiceInterpreter;
import com.talsatra.documentunderstanding.client.service.kvp.metrics.KvpMetricsCollectorImpl;
import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.appiancorp.suite.SuiteSpringConfig;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  DocumentUnderstandingCommonSpringConfig.class,
  ProxiedHttpClientSpringConfig.class,
  SuiteSpringConfig.class
})
public class TalsatraMlServiceSpringConfig {

  // Creates the REST client bean, which opens its pooled HTTP client when it is constructed.
  @Bean
  public TalsatraMlServiceRestClient talsatraMlServiceRestClient(
      HttpClientFunction httpClientFunction,
      DocumentExtractionFeatureToggles documentExtractionFeatureToggles) {
    return new TalsatraMlServiceRestClient(httpClientFunction, documentExtractionFeatureToggles);
  }

  @Bean
  public TalsatraMlServiceDownloader talsatraMlServiceDownloader(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration,
      DocumentExtractionConfiguration documentExtractionConfiguration,
      TalsatraMlServiceRestClient talsatraMlServiceRestClient,
      DocumentExtractionRequestFactory documentExtractionRequestFactory) {
    // The metrics collector is the static KvpMetricsCollectorImpl instance rather than an injected
    // bean, so it cannot be replaced through the context.
    return new TalsatraMlServiceDownloader(
        contentServiceAdapter,
        documentExtractionTalsatraServiceConfiguration,
        documentExtractionConfiguration,
        talsatraMlServiceRestClient,
        KvpMetricsCollectorImpl.KVP_METRICS_COLLECTOR,
        documentExtractionRequestFactory);
  }

  // Built from the same content service adapter that the downloader uses to store raw results.
  @Bean
  public TalsatraMlServiceInterpreter talsatraMlServiceInterpreter(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter) {
    return new TalsatraMlServiceInterpreter(contentServiceAdapter);
  }

  // Spring injects the downloader and interpreter beans defined above by type.
  @Bean
  public TalsatraMlServiceClient talsatraMlServiceClient(
      TalsatraMlServiceDownloader talsatraMlServiceDownloader,
      TalsatraMlServiceInterpreter mlServiceInterpreter) {
    return new TalsatraMlServiceClient(talsatraMlServiceDownloader, mlServiceInterpreter);
  }

  // Defined after the downloader that depends on it; Spring orders bean creation by parameters,
  // not by position in the source.
  @Bean
  public DocumentExtractionRequestFactory documentExtractionRequestFactory(DocumentUnderstandingContentServiceAdapter documentUnderstandingContentServiceAdapter, DocumentExtractionConfiguration documentExtractionConfiguration) {
    return new DocumentExtractionRequestFactory(documentUnderstandingContentServiceAdapter, documentExtractionConfiguration);
  }
}
