/*
 * Spring configuration that wires the key-value Elasticsearch beans around a single index manager.
 * The esIndexManager bean creates or migrates the "document-extraction" index at version 3 before
 * it is returned. The replica count for that index comes from the search-server configuration. Its
 * index name is then handed to the search executor, the query service and the write service. Both
 * prediction services share the one kvpSearchRequestExecutor bean, which also receives the metrics
 * collector.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;
import com.appiancorp.common.persistence.search.TalsatraSearchSpringConfig;
import com.appiancorp.common.persistence.search.SearchServerClientConfiguration;
import com.appiancorp.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  TalsatraSearchSpringConfig.class,
  DocExtractPredictionMetricsSpringConfig.class,
  DocumentUnderstandingCommonSpringConfig.class,
  TypeSpringConfig.class
})
public class DocumentUnderstandingKvpEsSpringConfig {
  // Passed together with DOCUMENT_EXTRACTION_INDEX_KEY to the index manager that createOrMigrate
  // runs on.
  public static final int DOCUMENT_EXTRACTION_VERSION = 3;
  public static final String DOCUMENT_EXTRACTION_INDEX_KEY = "document-extraction";


  @Bean
  public SearchRequestExecutor kvpSearchRequestExecutor(
    ClientManager clientManager,
    DocumentUnderstandingKvpEsIndexManager esIndexManager,
    DocExtractPredictionMetricsCollector metricsCollector
  ) {
    // getIndex is read when this bean is created, after esIndexManager has already run
    // createOrMigrate, because Spring builds that dependency first.
    return new SearchRequestExecutor(clientManager, esIndexManager.getIndex(), metricsCollector);
  }

  @Bean
  public DocumentUnderstandingKvpEsPredictionService documentUnderstandingKvpPredictionService(
    SearchRequestExecutor kvpSearchRequestExecutor,
    DocExtractPredictionMetricsCollector predictionMetricsCollector,
    DocumentExtractionFeatureToggles featureToggles
  ) {
    // The plain and the position-aware prediction services below get the same executor, metrics
    // collector and toggles, so they search the same index.
    return new DocumentUnderstandingKvpEsPredictionService(
      kvpSearchRequestExecutor,
      predictionMetricsCollector,
      featureToggles
    );
  }

  @Bean
  public DocumentUnderstandingKvpPlusPositionEsPredictionService documentUnderstandingKvpTieredPredictionService(
    SearchRequestExecutor kvpSearchRequestExecutor,
    DocExtractPredictionMetricsCollector predictionMetricsCollector,
    DocumentExtractionFeatureToggles featureToggles
  ) {
    return new DocumentUnderstandingKvpPlusPositionEsPredictionService(
      kvpSearchRequestExecutor,
      predictionMetricsCollector,
      featureToggles
    );
  }

  @Bean
  public DocumentUnderstandingKvpEsQueryService documentUnderstandingKvpEsQueryService(
    ClientManager clientManager,
    DocumentUnderstandingKvpEsIndexManager esIndexManager,
    SearchRequestExecutor kvpSearchRequestExecutor
  ) {
    // The query service gets both the index name and the executor: queryQName uses the name
    // directly, while queryByCdtFieldName goes through the executor.
    return new DocumentUnderstandingKvpEsQueryService(clientManager, esIndexManager.getIndex(), kvpSearchRequestExecutor);
  }

  @Bean
  public DocumentUnderstandingKvpEsWriteService documentUnderstandingKvpEsWriteService(
    ClientManager clientManager,
    DocumentUnderstandingKvpEsIndexManager esIndexManager,
    DocExtractPredictionMetricsCollector metricsCollector,
    DocumentExtractionFeatureToggles featureToggles
  ) {
    // The write service builds its own bulk processor from this client and index, separate from
    // the executor used for reads.
    return new DocumentUnderstandingKvpEsWriteService(clientManager, esIndexManager.getIndex(), metricsCollector, featureToggles);
  }

  @Bean
  public DocumentUnderstandingKvpEsIndexManager esIndexManager(
    ClientManager clientManager,
    SearchServerClientConfiguration ssConfig,
    DocumentExtractionFeatureToggles featureToggles
  ) {
    DocumentUnderstandingKvpEsIndexManager indexManager = new DocumentUnderstandingKvpEsIndexManager(
      clientManager,
      DOCUMENT_EXTRACTION_INDEX_KEY,
      DOCUMENT_EXTRACTION_VERSION
    );

    // The replica count is derived from the search-server configuration rather than fixed here.
    final int numberOfReplicas = TalsatraSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    // Runs during bean creation, so every bean that takes this manager as a dependency is built
    // only after the index has been created or migrated.
    indexManager.createOrMigrate(numberOfReplicas);

    return indexManager;
  }
}
