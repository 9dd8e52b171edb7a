/*
 * Wires the Elasticsearch-backed prediction layer into Spring. It builds the facade that answers
 * prediction requests, the facade that stores reconciliations, and two Jaccard-index similarity
 * mappers, one per entry type. The imported configurations supply the key-value, snippet and table
 * query, write and prediction services, plus the metrics collectors and feature toggles these
 * beans are built from. Each @Bean method takes its collaborators as parameters, so Spring creates
 * those first and the order of the methods in the class does not matter. The two mappers built at
 * the end are injected into the reconciliations facade.
 */
package com.talsatra.documentunderstanding;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingEsPredictionFacade;
import com.talsatra.documentunderstanding.prediction.JaccardIndexSimilarityMapper;
import com.talsatra.documentunderstanding.prediction.ReconciliationsWriteServiceFacade;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsPredictionService;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsQueryService;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsWriteService;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpPlusPositionEsPredictionService;
import com.talsatra.documentunderstanding.prediction.keyvalue.ReconciledEntry;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;
import com.talsatra.documentunderstanding.prediction.metrics.WriteReconciliationsMetricsCollector;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsPredictionService;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsQueryService;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsWriteService;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetPrediction;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetSpringConfig;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsPredictionService;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsWriteService;
import com.talsatra.documentunderstanding.prediction.table.TableEsSpringConfig;
import com.appiancorp.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Every type the bean methods below ask for must come from one of these imported configurations or
 * from this class; if one is missing, the context fails to start with an unsatisfied dependency.
 */
@Configuration
@Import({TypeSpringConfig.class, DocumentUnderstandingKvpEsSpringConfig.class, SnippetSpringConfig.class,
  SnippetEsSpringConfig.class, TableEsSpringConfig.class, DocExtractPredictionMetricsSpringConfig.class,
  DocumentUnderstandingCommonSpringConfig.class})
public class DocumentUnderstandingEsPredictionSpringConfig {

  // Combines the key-value, snippet and table write services behind one facade. The two mapper
  // parameters are told apart by their generic argument, SnippetPrediction versus ReconciledEntry,
  // which Spring matches against the two mapper beans declared at the end of this class.
  @Bean
  public ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade(
    DocumentUnderstandingKvpEsWriteService kvpWriteService,
    DocumentUnderstandingSnippetEsWriteService snippetWriteService,
    DocumentUnderstandingTableEsWriteService tableWriteService,
    JaccardIndexSimilarityMapper<SnippetPrediction> snippetJaccardIndexSimilarityMapper,
    JaccardIndexSimilarityMapper<ReconciledEntry> kvpJaccardIndexSimilarityMapper,
    WriteReconciliationsMetricsCollector writeReconciliationsMetricsCollector,
    DocumentExtractionFeatureToggles featureToggles
  ) {
    // Arguments are passed by position, so their order must follow the facade constructor rather
    // than the parameter list; here the two orders happen to agree.
    return new ReconciliationsWriteServiceFacade(
      kvpWriteService,
      snippetWriteService,
      tableWriteService,
      snippetJaccardIndexSimilarityMapper,
      kvpJaccardIndexSimilarityMapper,
      writeReconciliationsMetricsCollector,
      featureToggles
    );
  }

  // Builds the facade that serves predictions from the key-value, key-value-plus-position, snippet
  // and table prediction services, recording metrics through the collector and consulting the
  // feature toggles.
  @Bean
  public DocumentUnderstandingEsPredictionFacade documentUnderstandingEsPredictionFacade(
    DocumentUnderstandingKvpEsPredictionService documentUnderstandingKvpEsPredictionService,
    DocumentUnderstandingSnippetEsPredictionService documentUnderstandingSnippetEsPredictionService,
    DocumentUnderstandingKvpPlusPositionEsPredictionService kvpPlusPositionPredictionService,
    DocumentUnderstandingTableEsPredictionService tablePredictionService,
    DocumentUnderstandingKvpEsWriteService kvpWriteService,
    DocExtractPredictionMetricsCollector docExtractPredictionMetricsCollector,
    DocumentExtractionFeatureToggles featureToggles) {

    // The constructor takes the table service before the key-value-plus-position service, the
    // reverse of the parameter list, so any reordering must keep the positional arguments matched
    // to the constructor.
    return new DocumentUnderstandingEsPredictionFacade(
      documentUnderstandingKvpEsPredictionService,
      documentUnderstandingSnippetEsPredictionService,
      tablePredictionService,
      kvpPlusPositionPredictionService,
      docExtractPredictionMetricsCollector,
      featureToggles);
  }

  // Both mapper beans share one limits configuration, but each is bound to a different query
  // service, so snippet and key-value similarity lookups each go through their own query service.
  @Bean
  public JaccardIndexSimilarityMapper<SnippetPrediction> snippetJaccardIndexSimilarityMapper(
    DocumentUnderstandingSnippetEsQueryService snippetEsQueryService,
    DocumentExtractionLimitsConfiguration limitsConfiguration
  ) {
    return new JaccardIndexSimilarityMapper<>(snippetEsQueryService, limitsConfiguration);
  }

  @Bean
  public JaccardIndexSimilarityMapper<ReconciledEntry> kvpJaccardIndexSimilarityMapper(
    DocumentUnderstandingKvpEsQueryService kvpEsQueryService,
    DocumentExtractionLimitsConfiguration limitsConfiguration
  ) {
    return new JaccardIndexSimilarityMapper<>(kvpEsQueryService, limitsConfiguration);
  }
}
