/*
 * Builds each debug expression function as a Spring bean, wiring in the services it needs from the
 * imported configurations. All of these beans are then exposed through a single FunctionSupplier.
 * Spring collects every AbstractDebugFunction bean into the list given to debugFunctions, so a new
 * debug function is registered just by declaring its bean. Registration as a whole depends on the
 * general feature toggle, while each function also checks the debug toggle itself.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.DocumentUnderstandingEsPredictionSpringConfig;
import com.talsatra.documentunderstanding.client.google.v1beta3.Beta3ResultsValidator;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceClient;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.prediction.ReconciliationsWriteServiceFacade;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsQueryService;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsWriteService;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsWriteService;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetQueryService;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsWriteService;
import com.talsatra.documentunderstanding.prediction.table.TableEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.table.TableQueryService;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.DocExtractJobServiceSpringConfig;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.fn.FunctionSupplier;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations supply the job, content, ML client, Elasticsearch query/write and
 * reconciliation services used as bean parameters below.
 */
@Configuration
@Import({DocExtractJobServiceSpringConfig.class,
        DocumentUnderstandingCommonSpringConfig.class,
        TalsatraMlServiceSpringConfig.class,
        DocumentUnderstandingKvpEsSpringConfig.class,
        SnippetEsSpringConfig.class,
        TableEsSpringConfig.class,
        DocumentUnderstandingEsPredictionSpringConfig.class})
public class DebugSpringConfig {

  @Bean
  public DebugClearReconciliations debugClearFunction(
          DocumentUnderstandingSnippetEsWriteService snippetService,
          DocumentUnderstandingKvpEsWriteService kvpService,
          DocumentUnderstandingTableEsWriteService tableService,
          DocumentExtractionFeatureToggles featureToggles) {
     // The parameters are declared snippet-first, but the constructor takes the key-value service
     // first. Passing them in declaration order would swap the services, so keep this order.
     return new DebugClearReconciliations(kvpService, snippetService, tableService, featureToggles);
  }

  @Bean
  public DebugQueryReconciliations debugQueryFunction(
          DocumentUnderstandingKvpEsQueryService kvpQueryService,
          SnippetQueryService snippetQueryService,
          TableQueryService tableQueryService,
          DocumentExtractionFeatureToggles featureToggles) {
    // Unlike the clear function, this one receives query services rather than write services.
    return new DebugQueryReconciliations(kvpQueryService, snippetQueryService, tableQueryService, featureToggles);
  }

  @Bean
  public DebugRawToInterpretedResults debugRawToInterpretedResultsFunction(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      Beta3ResultsValidator resultsValidator,
      DocumentExtractionFeatureToggles featureToggles) {
    // Receives the same content adapter and validator that it later passes on to the vendor
    // interpreters.
    return new DebugRawToInterpretedResults(contentServiceAdapter, resultsValidator, featureToggles);
  }

  @Bean
  public DebugStoreReconciliations debugStoreFunction(
      ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade,
      DocumentExtractionFeatureToggles featureToggles) {
    // Store writes go through the reconciliations facade instead of the three separate write
    // services.
    return new DebugStoreReconciliations(reconciliationsWriteServiceFacade, featureToggles);
  }

  @Bean
  public DebugGetJobMetadata debugGetJobMetadataFunction(
          DocExtractJobService docExtractJobService,
          DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
          DocumentExtractionFeatureToggles featureToggles) {
    // Needs the content adapter along with the job service, unlike the inject function below.
    return new DebugGetJobMetadata(docExtractJobService, contentServiceAdapter, featureToggles);
  }

  @Bean
  public DebugInjectResults debugInjectFunction(
          DocExtractJobService jobService,
          DocumentExtractionFeatureToggles featureToggles) {
    // Only the job service is needed to inject results.
    return new DebugInjectResults(jobService, featureToggles);
  }

  @Bean
  public DebugStartTalsatraML debugStartTalsatraML(TalsatraMlServiceClient serviceClient, DocumentUnderstandingContentServiceAdapter contentServiceAdapter, DocumentExtractionFeatureToggles featureToggles) {
    // Wires the ML service client used to start an extraction and download its results.
    return new DebugStartTalsatraML(serviceClient, contentServiceAdapter, featureToggles);
  }

  @Bean
  public FunctionSupplier debugFunctions(List<AbstractDebugFunction> functionList, DocumentExtractionFeatureToggles featureToggles) {
    ImmutableMap<Id, Function> functions;
    // The toggle is read only once, when this bean is created, so changing it later does not alter
    // the registered set.
    if (featureToggles.isFeatureEnabled()) {
      // Functions are keyed by getFnId. Collectors.toMap throws IllegalStateException on a
      // duplicate key, so two functions sharing an Id stop the context from starting.
      functions = functionList.stream().collect(Collectors.collectingAndThen(Collectors.toMap(AbstractDebugFunction::getFnId, java.util.function.Function.identity()), ImmutableMap::copyOf));
    } else {
      // With the feature off, the supplier is built with an empty map and so offers none of the
      // debug functions.
      functions = ImmutableMap.of();
    }
    return new FunctionSupplier(functions);
  }
}
