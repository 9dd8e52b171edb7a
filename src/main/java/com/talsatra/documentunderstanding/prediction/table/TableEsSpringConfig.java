/*
 * Wires the table-prediction Elasticsearch beans around one TableEsIndexManager. The query
 * service, write service and search executor all take its getIndex() value, so they read and write
 * the same index. The index is created or migrated only when table learning is enabled. Otherwise
 * the manager is still returned, and the other beans are built against its index name.
 */
package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;
import com.appiancorp.common.persistence.search.TalsatraSearchSpringConfig;
import com.appiancorp.common.persistence.search.SearchServerClientConfiguration;
import com.appiancorp.features.FeatureToggleClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TalsatraSearchSpringConfig.class, DocumentUnderstandingCommonSpringConfig.class, DocExtractPredictionMetricsSpringConfig.class})
public class TableEsSpringConfig {
  public static final int DOCUMENT_EXTRACTION_VERSION = 1;
  // Used as the index alias for the manager that every table bean resolves its index through.
  public static final String DOCUMENT_EXTRACTION_INDEX_KEY = "document-extraction-table";

  @Bean
  public TableQueryService tableQueryService(ClientManager clientManager, TableEsIndexManager esIndexManager) {
    return new DocumentUnderstandingTableEsQueryService(clientManager, esIndexManager.getIndex());
  }

  @Bean
  public TableEsIndexManager tableEsIndexManager(ClientManager clientManager, SearchServerClientConfiguration ssConfig,
                                                 DocumentExtractionFeatureToggles featureToggles) {
    final TableEsIndexManager indexManager = new TableEsIndexManager(clientManager, DOCUMENT_EXTRACTION_INDEX_KEY, DOCUMENT_EXTRACTION_VERSION);
    // The replica count is computed even when the toggle is off, though only createOrMigrate uses
    // it.
    int numberOfReplicas = TalsatraSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    if (featureToggles.isTableLearningEnabled()) {
      // Runs while this bean is being created, so beans that depend on the manager are built only
      // after the index has been created or migrated.
      indexManager.createOrMigrate(numberOfReplicas);
    }
    return indexManager;
  }

  @Bean
  public DocumentUnderstandingTableEsWriteService documentUnderstandingTableEsWriteService(ClientManager clientManager,
                                                                                           TableEsIndexManager tableEsIndexManager) {
    // Because the bean is AutoCloseable, Spring's inferred destroy method calls close at shutdown,
    // which flushes queued upserts.
    return new DocumentUnderstandingTableEsWriteService(clientManager, tableEsIndexManager.getIndex());
  }

  @Bean
  public SearchRequestExecutor tableSearchRequestExecutor(ClientManager clientManager,
                                                          TableEsIndexManager esIndexManager,
                                                          DocExtractPredictionMetricsCollector metricsCollector) {
    // Searches run through this executor, which records metrics on the same collector passed to
    // the prediction service below.
    return new SearchRequestExecutor(clientManager, esIndexManager.getIndex(), metricsCollector);
  }

  @Bean
  public DocumentUnderstandingTableEsPredictionService documentUnderstandingTableEsPredictionService(
      SearchRequestExecutor tableSearchRequestExecutor,
      DocExtractPredictionMetricsCollector metricsCollector,
      DocumentExtractionFeatureToggles featureToggles,
      FeatureToggleClient featureToggleClient) {
    return new DocumentUnderstandingTableEsPredictionService(tableSearchRequestExecutor, metricsCollector, featureToggles, featureToggleClient);
  }
}
