/*
 * Spring configuration that wires up the snippet Elasticsearch index and the services that use it.
 * The index manager bean builds the manager under the key "document-extraction-snippet" at version
 * 1, and it creates or migrates the index while the bean is being made. The search executor, write
 * service and query service all take esIndexManager.getIndex(), so they point at that same index.
 * Spring builds the index manager before any bean that depends on it, so the index exists before
 * those services are constructed. The imported configurations supply ClientManager,
 * SearchServerClientConfiguration, the feature toggles and the metrics collector.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;
import com.appiancorp.common.persistence.search.TalsatraSearchSpringConfig;
import com.appiancorp.common.persistence.search.SearchServerClientConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TalsatraSearchSpringConfig.class, DocumentUnderstandingCommonSpringConfig.class,
    DocExtractPredictionMetricsSpringConfig.class})
public class SnippetEsSpringConfig {

  public static final int DOCUMENT_EXTRACTION_VERSION = 1;
  public static final String DOCUMENT_EXTRACTION_INDEX_KEY = "document-extraction-snippet";

  @Bean
  public SearchRequestExecutor snippetSearchRequestExecutor(
      final ClientManager clientManager,
      final DocumentUnderstandingSnippetEsIndexManager esIndexManager,
      final DocExtractPredictionMetricsCollector metricsCollector
  ) {
    // The executor is bound to the snippet index and records metrics through the shared collector.
    // Other beans receive it by the parameter name snippetSearchRequestExecutor.
    return new SearchRequestExecutor(clientManager, esIndexManager.getIndex(), metricsCollector);
  }

  @Bean
  public DocumentUnderstandingSnippetEsIndexManager documentUnderstandingSnippetEsIndexManager(
      final ClientManager clientManager,
      final SearchServerClientConfiguration ssConfig,
      final DocumentExtractionFeatureToggles featureToggles
  ) {
    final DocumentUnderstandingSnippetEsIndexManager indexManager = new DocumentUnderstandingSnippetEsIndexManager(clientManager,
        DOCUMENT_EXTRACTION_INDEX_KEY, DOCUMENT_EXTRACTION_VERSION);
    // Calculate the number of replicas to use and set up the index.
    final int numberOfReplicas = TalsatraSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    // createOrMigrate runs during bean creation, so a failure here stops the context from
    // starting.
    indexManager.createOrMigrate(numberOfReplicas);
    return indexManager;
  }

  @Bean
  public DocumentUnderstandingSnippetEsWriteService documentUnderstandingSnippetEsWriteService(
      final ClientManager clientManager,
      final DocumentUnderstandingSnippetEsIndexManager esIndexManager) {
    // The write service targets the same index name that the query beans use.
    return new DocumentUnderstandingSnippetEsWriteService(clientManager,
        esIndexManager.getIndex());
  }

  @Bean
  public DocumentUnderstandingSnippetEsQueryService queryService(
      final SearchRequestExecutor snippetSearchRequestExecutor,
      final DocumentUnderstandingSnippetEsIndexManager esIndexManager
  ) {
    // The query service shares the snippet executor and receives the index name explicitly.
    return new DocumentUnderstandingSnippetEsQueryService(
        snippetSearchRequestExecutor,
        esIndexManager.getIndex()
    );
  }

}
