/*
 * Registers the expression functions of document extraction and the beans behind them, then
 * publishes them through a single FunctionSupplier keyed by each function's FN_ID. Most function
 * beans are thin wrappers built around the shared DocumentUnderstandingService; others wrap the
 * tabula service, the content adapter, the encryption service, the connection tester or the type
 * service. The supplier bean is created after every function it takes as a parameter. It fills its
 * map only when the feature toggle is on at the moment the bean is created.
 */
package com.talsatra.documentunderstanding;

import com.talsatra.documentunderstanding.adminconsole.DocumentExtractionAdminConsoleSpringConfig;
import com.talsatra.documentunderstanding.adminconsole.awstextract.CurrentRegionSupportedFunction;
import com.talsatra.documentunderstanding.adminconsole.awstextract.TextractRegionsMetadataFunction;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientSpringConfig;
import com.talsatra.documentunderstanding.client.google.v1.sailfn.GoogleV1SailFunctionSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentExtractionFolderCleanupSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.configuration.testconnection.DocumentExtractionConnectionTester;
import com.talsatra.documentunderstanding.function.DocExtractReconcileMetricsReaction;
import com.talsatra.documentunderstanding.function.DocExtractionGetTypeInfo;
import com.talsatra.documentunderstanding.function.DocExtractionResult;
import com.talsatra.documentunderstanding.function.DocExtractionStatus;
import com.talsatra.documentunderstanding.function.DocExtractionTestConnection;
import com.talsatra.documentunderstanding.function.GetCompressedText;
import com.talsatra.documentunderstanding.function.GetCustomTableAnnotation;
import com.talsatra.documentunderstanding.function.GetLatestTypeId;
import com.talsatra.documentunderstanding.function.GetTableAnnotation;
import com.talsatra.documentunderstanding.function.GetTabulaReconcileTableAnnotations;
import com.talsatra.documentunderstanding.function.IsDocExtractionPdfSearchable;
import com.talsatra.documentunderstanding.function.OcrJobContext;
import com.talsatra.documentunderstanding.function.OcrJobContextForAiSkill;
import com.talsatra.documentunderstanding.function.RecordReconcileSubmissionMetricsReaction;
import com.talsatra.documentunderstanding.function.StoreReconciliations;
import com.talsatra.documentunderstanding.function.StringLiteralToDocumentExtractionEncryptedValueFunction;
import com.talsatra.documentunderstanding.function.debug.DebugSpringConfig;
import com.talsatra.documentunderstanding.interceptor.DocumentExtractionInterceptorSpringConfig;
import com.talsatra.documentunderstanding.metrics.DocExtractReconcileMetricsCollector;
import com.talsatra.documentunderstanding.migrations.DocumentUnderstandingMigrationsSpringConfig;
import com.talsatra.documentunderstanding.prediction.ReconciliationsWriteServiceFacade;
import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.CdtTypeInfoRetriever;
import com.talsatra.documentunderstanding.prediction.metrics.AiSkillProductMetricsRecorder;
import com.talsatra.documentunderstanding.prediction.metrics.ReconcileProductMetricsRecorder;
import com.talsatra.documentunderstanding.tabula.DocumentExtractionTabulaService;
import com.talsatra.documentunderstanding.tabula.DocumentExtractionTabulaSpringConfig;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.fn.FunctionSupplier;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionSpringConfig;
import com.appiancorp.type.ExtendedTypeService;
import com.appiancorp.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  // This root configuration imports the service configuration, which in turn brings in the queue,
  // client and prediction wiring. That is how this class can inject DocumentUnderstandingService
  // without declaring it.
  DocumentExtractionAdminConsoleSpringConfig.class,
  DebugSpringConfig.class,
  DocumentUnderstandingClientSpringConfig.class,
  DocumentUnderstandingCommonSpringConfig.class,
  DocumentUnderstandingServiceSpringConfig.class,
  DocumentExtractionEncryptionSpringConfig.class,
  DocumentExtractionFolderCleanupSpringConfig.class,
  DocumentUnderstandingEsPredictionSpringConfig.class,
  DocumentExtractionTabulaSpringConfig.class,
  DocumentExtractionInterceptorSpringConfig.class,
  TypeSpringConfig.class,
  DocumentUnderstandingMigrationsSpringConfig.class,
  GoogleV1SailFunctionSpringConfig.class
})
public class DocumentUnderstandingSpringConfig {
  // The status, result, job-context and table-annotation functions below each receive the same
  // singleton DocumentUnderstandingService, so they all read through one service instance.
  @Bean
  public DocExtractionStatus docExtractionStatus(DocumentUnderstandingService documentUnderstandingService) {
    return new DocExtractionStatus(documentUnderstandingService);
  }
  @Bean
  public DocExtractionResult docExtractionResult(DocumentUnderstandingService documentUnderstandingService) {
    return new DocExtractionResult(documentUnderstandingService);
  }
  // Wired to the reconciliations facade from the prediction configuration, which combines the
  // key-value, snippet and table write services, rather than to DocumentUnderstandingService.
  @Bean
  public StoreReconciliations storeReconciliations(ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade) {
    return new StoreReconciliations(reconciliationsWriteServiceFacade);
  }
  @Bean
  public OcrJobContext ocrJobContext(DocumentUnderstandingService documentUnderstandingService) {
    return new OcrJobContext(documentUnderstandingService);
  }
  @Bean
  public OcrJobContextForAiSkill ocrJobContextForAiSkill(DocumentUnderstandingService documentUnderstandingService) {
    return new OcrJobContextForAiSkill(documentUnderstandingService);
  }
  @Bean
  public GetTableAnnotation getTableAnnotation(DocumentUnderstandingService documentUnderstandingService) {
    return new GetTableAnnotation(documentUnderstandingService);
  }
  @Bean
  public GetCustomTableAnnotation getCustomTableAnnotation(DocumentUnderstandingService documentUnderstandingService) {
    return new GetCustomTableAnnotation(documentUnderstandingService);
  }
  // Depends only on the tabula service from the imported tabula configuration, not on the main
  // service.
  @Bean
  public GetTabulaReconcileTableAnnotations getTabulaReconcileTableAnnotations(DocumentExtractionTabulaService documentExtractionTabulaService) {
    return new GetTabulaReconcileTableAnnotations(documentExtractionTabulaService);
  }
  // Needs no collaborators, so it is built with the no-argument constructor.
  @Bean
  public GetCompressedText getCompressedText() {
    return new GetCompressedText();
  }
  @Bean
  public IsDocExtractionPdfSearchable isDocExtractionPdfSearchable(DocumentUnderstandingContentServiceAdapter contentServiceAdapter) {
    return new IsDocExtractionPdfSearchable(contentServiceAdapter);
  }
  // Wraps the encryption service from the imported encryption configuration; the connection tester
  // below is given the same service instance.
  @Bean
  public StringLiteralToDocumentExtractionEncryptedValueFunction stringLiteralToDocumentExtractionEncryptedValueFunction(
      DocumentExtractionEncryptionService encryptionService) {
    return new StringLiteralToDocumentExtractionEncryptedValueFunction(encryptionService);
  }
  // The bean is named connectionTester, yet the next method's parameter is named
  // documentExtractionConnectionTester. Spring still resolves it by type, which holds only while
  // this is the only bean of that type.
  @Bean
  public DocumentExtractionConnectionTester connectionTester(
    DocumentExtractionEncryptionService encryptionService,
    DocumentUnderstandingClientProvider documentUnderstandingClientProvider
  ) {
    return new DocumentExtractionConnectionTester(encryptionService, documentUnderstandingClientProvider);
  }

  @Bean
  public DocExtractionTestConnection docExtractionTestConnection(DocumentExtractionConnectionTester documentExtractionConnectionTester) {
    return new DocExtractionTestConnection(documentExtractionConnectionTester);
  }

  // Unlike the other beans, this one is given a static collector constant instead of an injected
  // bean, so it shares that collector with every other user of the constant.
  @Bean
  public DocExtractReconcileMetricsReaction recordDocExtractReevalTimeMetric() {
    return new DocExtractReconcileMetricsReaction(DocExtractReconcileMetricsCollector.DOC_EXTRACT_RECONCILE_METRICS_COLLECTOR);

  }

  @Bean
  public GetLatestTypeId getLatestTypeId(ExtendedTypeService typeService) {
    return new GetLatestTypeId(typeService);
  }

  @Bean
  public DocExtractionGetTypeInfo docExtractionGetTypeInfo(CdtTypeInfoRetriever cdtTypeInfoRetriever) {
    return new DocExtractionGetTypeInfo(cdtTypeInfoRetriever);
  }

  // Hands both the reconcile and the AI skill product metrics recorders to a single reaction.
  @Bean
  public RecordReconcileSubmissionMetricsReaction recordReconcileSubmissionMetrics(
    ReconcileProductMetricsRecorder reconcileProductMetricsRecorder,
    AiSkillProductMetricsRecorder aiSkillProductMetricsRecorder) {
    return new RecordReconcileSubmissionMetricsReaction(reconcileProductMetricsRecorder, aiSkillProductMetricsRecorder);
  }

  // Publishes the function beans through one supplier keyed by FN_ID. The two Textract region
  // functions come from the imported admin console configuration.
  @Bean
  public FunctionSupplier documentUnderstandingServiceFunctions(
    DocExtractionStatus docExtractionStatusFunction,
    DocExtractionResult docExtractionResultFunction,
    OcrJobContext ocrJobContext,
    OcrJobContextForAiSkill ocrJobContextForAiSkill,
    StringLiteralToDocumentExtractionEncryptedValueFunction encryptedValueFunction,
    DocExtractionTestConnection docExtractTestConnection,
    GetTableAnnotation getTableAnnotation,
    GetCustomTableAnnotation getCustomTableAnnotation,
    GetTabulaReconcileTableAnnotations getTabulaReconcileTableAnnotations,
    GetCompressedText getCompressedText,
    GetLatestTypeId getLatestTypeId,
    DocExtractionGetTypeInfo docExtractionGetTypeInfo,
    IsDocExtractionPdfSearchable isDocExtractionPdfSearchable,
    RecordReconcileSubmissionMetricsReaction recordReconcileSubmissionMetricsReaction,
    TextractRegionsMetadataFunction textractRegionsMetadataFunction,
    CurrentRegionSupportedFunction currentRegionSupportedFunction,
    DocumentExtractionFeatureToggles featureToggles) {
    // Declared final and assigned exactly once on either branch, so the supplier always receives a
    // non-null map.
    final ImmutableMap<Id, Function> functions;
    // The toggle is read once, when Spring creates this singleton. Changing it later leaves the
    // published map as it was until the context is rebuilt.
    if (featureToggles.isFeatureEnabled()) {
      // ImmutableMap.Builder.build throws IllegalArgumentException when two entries share a key,
      // so every FN_ID put here must be distinct or the context fails to start.
      functions = ImmutableMap.<Id, Function>builder()
      .put(DocExtractionStatus.FN_ID, docExtractionStatusFunction)
      .put(DocExtractionResult.FN_ID, docExtractionResultFunction)
      .put(OcrJobContext.FN_ID, ocrJobContext)
      .put(OcrJobContextForAiSkill.FN_ID, ocrJobContextForAiSkill)
      .put(StringLiteralToDocumentExtractionEncryptedValueFunction.FN_ID, encryptedValueFunction)
      .put(DocExtractionTestConnection.FN_ID, docExtractTestConnection)
      .put(GetTableAnnotation.FN_ID, getTableAnnotation)
      .put(GetCustomTableAnnotation.FN_ID, getCustomTableAnnotation)
      .put(GetTabulaReconcileTableAnnotations.FN_ID, getTabulaReconcileTableAnnotations)
      .put(GetCompressedText.FN_ID, getCompressedText)
      .put(GetLatestTypeId.FN_ID, getLatestTypeId)
      .put(DocExtractionGetTypeInfo.FN_ID, docExtractionGetTypeInfo)
      .put(IsDocExtractionPdfSearchable.FN_ID, isDocExtractionPdfSearchable)
      .put(TextractRegionsMetadataFunction.FN_ID, textractRegionsMetadataFunction)
      .put(CurrentRegionSupportedFunction.FN_ID, currentRegionSupportedFunction)
      .build();
    } else {
      // With the toggle off, the supplier gets an empty map, so none of these functions are
      // published even though their beans are still created.
      functions = ImmutableMap.of();
    }

    return new FunctionSupplier(functions);
  }
}
