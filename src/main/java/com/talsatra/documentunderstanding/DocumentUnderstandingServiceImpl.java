/*
 * Implements the document extraction service. addJob picks a vendor for a stored document, starts
 * or uploads it through that vendor's client, saves the returned job and posts a token to a Kafka
 * pending or download topic. Once a job is COMPLETE, the getMappingResults and getPopulatedValue
 * overloads reload it, check access and read the interpreted OCR result under admin escalation.
 * They then ask the prediction facade for key data per field and fill a datatype through
 * CustomDatatypeMapper and a ValueMappingApplier. The String executionId overloads first fetch AI
 * skill extraction data, which supplies the job id and the field layout, and the table methods
 * turn interpreted OCR tables into reconcile annotations.
 */
package com.talsatra.documentunderstanding;

import com.talsatra.documentunderstanding.cee.reconcilecontext.MappingResultsFactory;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionClientImpl;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionException;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentExtractionValidator;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;
import com.talsatra.documentunderstanding.exception.InvalidReconcileArgumentsException;
import com.talsatra.documentunderstanding.exception.JobErroredException;
import com.talsatra.documentunderstanding.exception.JobInProgressException;
import com.talsatra.documentunderstanding.exception.JobInvalidIdException;
import com.talsatra.documentunderstanding.metrics.JobMetricsLogger;
import com.talsatra.documentunderstanding.populate.CustomDatatypeMapper;
import com.talsatra.documentunderstanding.populate.InterpretedCell;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedRow;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.populate.ValueMappingApplier;
import com.talsatra.documentunderstanding.populate.ValueMappingApplierFactory;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingEsPredictionFacade;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDataTypeFactory;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.CdtTypeInfoRetriever;
import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.TypeInfoRetriever;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.PendingMessageToken;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollectorImpl;
import com.talsatra.kafka.KafkaTopicManager;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.common.monitoring.Stopwatch;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.process.runtime.activities.StartDocExtractionActivity;
import com.appiancorp.security.auth.SecurityEscalator;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suite.cfg.FeatureToggleConfiguration;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.cdt.ReconcileTableAnnotation;
import com.appiancorp.type.cdt.ReconcileTableCell;
import com.appiancorp.type.cdt.ReconcileTableRow;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class defines the methods for the Smart Services for Document Extraction.
 */
public final class DocumentUnderstandingServiceImpl implements DocumentUnderstandingService {

  /**
   * Keys of the map built by toResultMap: populatedCDT holds the filled value, externalResults
   * holds the OCR result as JSON, and mappings holds the per-field key data.
   */
  private static final String RESULT_KEY_POPULATED_CDT = "populatedCDT";
  private static final String RESULT_KEY_ANNOTATIONS = "externalResults";
  private static final String RESULT_KEY_CONTENT_ID = "contentId";
  private static final String RESULT_KEY_JOB_ID = "ocrJobId";
  private static final String RESULT_KEY_MAPPINGS = "mappings";
  private static final String RESULT_KEY_VENDOR = "vendor";
  /**
   * Key under which the type-number getMappingResults overload adds type info on top of
   * toResultMap's entries; toResultMap itself never sets it.
   */
  private static final String RESULT_KEY_TYPE_INFO = "typeInfo";

  /**
   * Number of extra attempts delegateToClient makes after a retryable client response, so starting
   * a job can take up to three client calls before the fallback exception is thrown.
   */
  private static final int DEFAULT_MAX_RETRY_COUNT = 2;

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final DocExtractJobService docExtractJobService;
  private final DocumentUnderstandingClientProvider documentUnderstandingClientProvider;
  private final DocumentUnderstandingEsPredictionFacade esPredictionFacade;
  private final KafkaTopicManager kafkaTopicManager;
  private final DocumentExtractionValidator documentExtractionValidator;
  private final DocExtractPredictionMetricsCollector predictionMetricsCollector;
  private final SecurityEscalator securityEscalator;
  private final JobMetricsLogger pdfTypeJobMetricsLogger;
  private final DocumentExtractionFeatureToggles documentExtractionFeatureToggles;
  private final DocumentExtractionConfiguration documentExtractionConfiguration;
  private final FeatureToggleConfiguration featureToggleConfiguration;
  /**
   * Fetches extraction data for an execution id; it is used only by getExtractionData, which
   * serves the two String-keyed overloads.
   */
  private final AiSkillDocExtractionClientImpl aiSkillClient;
  private final TypeInfoRetriever typeInfoRetriever;
  private final CdtTypeInfoRetriever cdtTypeInfoRetriever;
  private final CustomDataTypeFactory customDataTypeFactory;
  private final CustomDatatypeMapper customDatatypeMapper;
  private final ValueMappingApplierFactory valueMappingApplierFactory;
  private final ExtendedDataTypeProvider extendedDataTypeProvider;
  private final MappingResultsFactory mappingResultsFactory;

  private static final Logger LOG = LoggerFactory.getLogger(DocumentUnderstandingServiceImpl.class);

  /**
   * Only stores the collaborators; nothing is called on them until a service method runs.
   */
  @SuppressWarnings("java:S107") // We need to allow >7 parameters
  public DocumentUnderstandingServiceImpl(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      DocExtractJobService docExtractJobService,
      DocumentUnderstandingClientProvider documentUnderstandingClientProvider,
      DocumentUnderstandingEsPredictionFacade esPredictionFacade,
      KafkaTopicManager kafkaTopicManager,
      DocumentExtractionValidator documentExtractionValidator,
      ExtendedDataTypeProvider extendedDataTypeProvider,
      DocExtractPredictionMetricsCollector docExtractPredictionMetricsCollector,
      SecurityEscalator securityEscalator,
      JobMetricsLogger pdfTypeJobMetricsLogger,
      DocumentExtractionConfiguration documentExtractionConfiguration,
      DocumentExtractionFeatureToggles documentExtractionFeatureToggles,
      FeatureToggleConfiguration featureToggleConfiguration,
      AiSkillDocExtractionClientImpl aiSkillClient,
      TypeInfoRetriever typeInfoRetriever,
      CdtTypeInfoRetriever cdtTypeInfoRetriever,
      CustomDataTypeFactory customDataTypeFactory,
      CustomDatatypeMapper customDatatypeMapper,
      ValueMappingApplierFactory valueMappingApplierFactory,
      MappingResultsFactory mappingResultsFactory) {
    this.contentServiceAdapter = contentServiceAdapter;
    this.docExtractJobService = docExtractJobService;
    this.documentUnderstandingClientProvider = documentUnderstandingClientProvider;
    this.esPredictionFacade = esPredictionFacade;
    this.kafkaTopicManager = kafkaTopicManager;
    this.documentExtractionValidator = documentExtractionValidator;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
    this.predictionMetricsCollector = docExtractPredictionMetricsCollector;
    this.securityEscalator = securityEscalator;
    this.pdfTypeJobMetricsLogger = pdfTypeJobMetricsLogger;
    this.documentExtractionConfiguration = documentExtractionConfiguration;
    this.documentExtractionFeatureToggles = documentExtractionFeatureToggles;
    this.featureToggleConfiguration = featureToggleConfiguration;
    this.aiSkillClient = aiSkillClient;
    this.typeInfoRetriever = typeInfoRetriever;
    this.cdtTypeInfoRetriever = cdtTypeInfoRetriever;
    this.customDataTypeFactory = customDataTypeFactory;
    this.customDatatypeMapper = customDatatypeMapper;
    this.valueMappingApplierFactory = valueMappingApplierFactory;
    this.mappingResultsFactory = mappingResultsFactory;
  }

  /**
   * Builds the CustomDatatype from the registered CDT and uses an applier for that type, then runs
   * the shared private getMappingResults. Its six entries are copied, together with typeInfo from
   * cdtTypeInfoRetriever, into a new immutable map. ImmutableMap.Builder rejects duplicate keys at
   * build time, so typeInfo must stay out of toResultMap's keys.
   */
  @Override
  public Map<String, Object> getMappingResults(long docExtractionId, long typeNumberLong, double confidenceThreshold, boolean useStructuredInfo, Locale locale)
      throws DocExtractionException {
    CustomDatatype customDatatype = customDataTypeFactory.createCustomDatatypeFromCdt(extendedDataTypeProvider.getType(typeNumberLong));
    ValueMappingApplier valueMappingApplier = valueMappingApplierFactory.toType(typeNumberLong);
    final Map<String, Object> mappingResults = getMappingResults(docExtractionId, customDatatype, confidenceThreshold, useStructuredInfo, valueMappingApplier);
    final Value<ImmutableDictionary> typeInfo = cdtTypeInfoRetriever.getTypeInfo(typeNumberLong, locale);
    return ImmutableMap.<String, Object> builder()
        .putAll(mappingResults)
        .put(RESULT_KEY_TYPE_INFO, typeInfo)
        .build();
  }

  /**
   * The AI skill data supplies both the extraction job id and the root field layout, and the toMap
   * applier is used instead of a typed one. mappingResultsFactory then combines the legacy result
   * map, the extraction data and the type info into the returned map.
   */
  @Override
  public Map<String, Object> getMappingResults(String executionId, double confidenceThreshold, boolean useStructuredInfo, Locale locale)
      throws DocExtractionException {

    AiSkillDocExtractionData extractionData = getExtractionData(executionId);

    CustomDatatype customDatatype = customDataTypeFactory.createCustomDatatypeFromAiSkillType(extractionData.getRootAiSkillField(), extractionData.getAiSkillId());
    ValueMappingApplier valueMappingApplier = valueMappingApplierFactory.toMap();

    Map<String, Object> legacyMappingResults = getMappingResults(extractionData.getExtractionId(), customDatatype, confidenceThreshold, useStructuredInfo,
        valueMappingApplier);
    final Value<ImmutableDictionary> typeInfo = typeInfoRetriever.getTypeInfo(customDatatype, locale);
    return mappingResultsFactory.get(legacyMappingResults, extractionData, typeInfo);
  }

  /**
   * Shared path for both getMappingResults overloads. getDocExtractJob enforces presence, access
   * and COMPLETE status before any content is read, so a failed or unfinished job raises before
   * the interpreted document is fetched.
   */
  private Map<String, Object> getMappingResults(long docExtractionId, CustomDatatype customDatatype, double confidenceThreshold, boolean useStructuredInfo, ValueMappingApplier valueMappingApplier)
      throws DocExtractionException {
    DocExtractJob job = getDocExtractJob(docExtractionId);
    long interpretedResultsDocId = job.getInterpretedResultsDocId();
    Long jobId = job.getId();

    // Used to escalate security to put access on the document service calls needed to get the interpreted result doc from content service
    OcrResult interpretedResults = getInterpretedResultWithSecurity(docExtractionId, interpretedResultsDocId, job);

    // Fuzzy matching is turned off only when the job's vendor is exactly TALSATRA; every other
    // vendor, TALSATRA_ML included, gets fuzzy queries.
    boolean useFuzzyQueries = !Vendor.TALSATRA.equals(job.getVendor());
    // Get key values matching model for each field
    Map<String, Collection<KeyData>> fieldNamesToKeyData =
        esPredictionFacade.getPredictedValuesForFields(interpretedResults, confidenceThreshold, customDatatype, useStructuredInfo, useFuzzyQueries);

    // The same fieldNamesToKeyData feeds both the populated value and the mappings entry of the
    // result.
    final Value<?> populatedCDT = getPopulatedValue(fieldNamesToKeyData, customDatatype, valueMappingApplier);
    return toResultMap(jobId, job, populatedCDT, interpretedResults, fieldNamesToKeyData);
  }

  /**
   * Parses externalResults JSON, as produced by toResultMap, back into an OcrResult and converts
   * one table. pageNumber indexes the page list and annotationNumber the table list on that page,
   * both zero-based, so annotationNumber 2 on a page with two tables raises
   * IllegalArgumentException.
   */
  @Override
  public ReconcileTableAnnotation getTableAnnotation(String externalResultsJson, int pageNumber, int annotationNumber) {
    OcrResult result = new Gson().fromJson(externalResultsJson, OcrResult.class);
    InterpretedPage page = result.getPages().get(pageNumber);
    if (page == null) {
      throw new IllegalArgumentException("No page " + pageNumber + " exists");
    }
    if (page.getTables().size() <= annotationNumber) {
      throw new IllegalArgumentException("No table " + annotationNumber + " exists on page " + pageNumber);
    }
    InterpretedTable table = page.getTables().get(annotationNumber);
    return convertTableForReconcile(table);
  }

  /**
   * Converts a single table given directly as InterpretedTable JSON, with no page lookup.
   */
  @Override
  public ReconcileTableAnnotation getCustomTableAnnotation(String customTableJson) {
    InterpretedTable table = new Gson().fromJson(customTableJson, InterpretedTable.class);
    return convertTableForReconcile(table);
  }

  /**
   * Copies only each cell's text into new reconcile rows and cells, keeping row and cell order;
   * every row and cell object is built with the shared type provider.
   */
  private ReconcileTableAnnotation convertTableForReconcile(InterpretedTable table) {
    ReconcileTableAnnotation annotation = new ReconcileTableAnnotation(extendedDataTypeProvider);
    List<ReconcileTableRow> rows = new ArrayList<>();
    for (InterpretedRow interpretedRow : table.getRows()) {
      ReconcileTableRow row = new ReconcileTableRow(extendedDataTypeProvider);
      List<ReconcileTableCell> cells = new ArrayList<>();
      for (InterpretedCell interpretedCell : interpretedRow.getCells()) {
        ReconcileTableCell cell = new ReconcileTableCell(extendedDataTypeProvider);
        cell.setValue(interpretedCell.getText());
        cells.add(cell);
      }
      row.setCells(cells);
      rows.add(row);
    }
    annotation.setRows(rows);
    return annotation;
  }


  /**
   * Loads a job for the results path and checks, in order, a valid and present id, the caller's
   * access to the source document, and then status. Only COMPLETE passes: ERROR becomes
   * JobErroredException and any other status becomes JobInProgressException.
   */
  private DocExtractJob getDocExtractJob(long docExtractionId) throws JobInvalidIdException, InvalidReconcileArgumentsException, JobErroredException, JobInProgressException {
    DocExtractJob job = tryGetJob(docExtractionId, ErrorCode.DOC_EXTRACT_NO_RESULT_LOOKUP_PERMISSIONS);

    Long contentDocId = job.getTalsatraDocId();
    documentExtractionValidator.validateJobAccess(
        contentDocId,
        docExtractionId,
        ErrorCode.DOC_RECONCILE_NO_RESULT_LOOKUP_PERMISSIONS
    );

    OcrOperationStatus status = job.getJobStatus();
    if (OcrOperationStatus.COMPLETE != status) {
      LOG.error("Cannot access results while Job ({}) has {} status", job.getId(), status);
      if (OcrOperationStatus.ERROR == status) {
        throw new JobErroredException(job.getId());
      }
      throw new JobInProgressException(job.getId());
    }
    return job;
  }

  /**
   * Serializes the OCR result to JSON once. Its character length is recorded as a size metric, and
   * the same string is returned under externalResults, which getTableAnnotation can parse back.
   * ImmutableMap.Builder rejects null values, so every value put here, populatedCdt included, must
   * be non-null.
   */
  private Map<String, Object> toResultMap(Long ocrJobId, DocExtractJob job, Value<?> populatedCdt, OcrResult result, Map<String, Collection<KeyData>> fieldNamesToKeyData) {
    String externalResultsAsJson = new Gson().toJson(result);
    predictionMetricsCollector.recordOcrResultSize(externalResultsAsJson.length());
    return ImmutableMap.<String, Object>builder()
        .put(RESULT_KEY_JOB_ID, ocrJobId)
        .put(RESULT_KEY_VENDOR, job.getVendor().name())
        .put(RESULT_KEY_CONTENT_ID, job.getTalsatraDocId())
        .put(RESULT_KEY_POPULATED_CDT, populatedCdt)
        .put(RESULT_KEY_ANNOTATIONS, externalResultsAsJson)
        .put(RESULT_KEY_MAPPINGS, fieldNamesToKeyData)
        .build();
  }

  /**
   * An id of -1 is rejected as an invalid extraction id before any lookup. For an unknown id, the
   * metric depends on the code: DOC_EXTRACT_NO_LOOKUP_PERMISSIONS, passed by the status path,
   * records the status metric, while any other code records the result metric. The same code is
   * carried by the JobInvalidIdException.
   */
  private DocExtractJob tryGetJob(long id, ErrorCode throwCodeOnError) throws JobInvalidIdException, InvalidReconcileArgumentsException {
    if (id == -1) {
      throw InvalidReconcileArgumentsException.buildInvalidDocExtractionIdException();
    }
    final DocExtractJob docExtractJob = docExtractJobService.tryGet(id);
    if (docExtractJob == null) {
      LOG.error("Job ({}) does not exist", id);
      ProductMetricsAggregatedDataCollector.recordData(
          ErrorCode.DOC_EXTRACT_NO_LOOKUP_PERMISSIONS.equals(
              throwCodeOnError) ? "documentExtraction.execution.docExtractionStatus.exception.invalidJobID" :
              "documentExtraction.execution.docExtractionResult.exception.invalidJobID"
      );
      throw new JobInvalidIdException(throwCodeOnError, id);
    }
    return docExtractJob;
  }

  /**
   * Any JobInvalidIdException or InvalidReconcileArgumentsException, from the lookup or the access
   * check, is reported as INVALID_ID rather than thrown. Unlike the results path, any stored
   * status is returned, including ERROR or an in-progress one.
   */
  @Override
  public OcrOperationStatus getOcrOperationStatus(long docExtractionId) {
    OcrOperationStatus status;
    try {
      DocExtractJob docExtractJob = tryGetJob(docExtractionId, ErrorCode.DOC_EXTRACT_NO_LOOKUP_PERMISSIONS);

      documentExtractionValidator.validateJobAccess(
          docExtractJob.getTalsatraDocId(),
          docExtractionId,
          ErrorCode.DOC_EXTRACT_NO_LOOKUP_PERMISSIONS
      );
      status = docExtractJob.getJobStatus();
    } catch (JobInvalidIdException | InvalidReconcileArgumentsException e) {
      status = OcrOperationStatus.INVALID_ID;
    }
    return status;
  }

  /**
   * Validates the document's size and, for a pdf, its page count; chooses a vendor; and has the
   * client create and store the job. It then records metrics and sends the message token last.
   * Because the job row already exists by then, a send failure marks that job ERROR and surfaces
   * as DocExtractionGenericException with its id.
   */
  @SuppressWarnings("java:S3220") // method invocation may be ambiguous
  @Override
  public long addJob(long documentId, Map<String, String> smartServiceOptions) throws DocExtractionException {
    Document document = contentServiceAdapter.getDocument(documentId);
    // The extension is lowercased so that, for example, PDF matches the pdf check and yields a
    // single metric name.
    String docExtension = document.getExtension()
        .toLowerCase();
    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.doc.extension." + docExtension);

    // Validate the document size before starting the job
    documentExtractionValidator.validateDocumentSize(document);
    int pdfPageCount = 0;
    if ("pdf".equals(docExtension)) {
      // The page-count option defaults to an empty string when absent. The validator's result
      // becomes the page-count metric, which stays 0 for every other extension.
      pdfPageCount = documentExtractionValidator.validatePdfDocumentPageCount(document, smartServiceOptions.getOrDefault("METRIC_AI_SKILL_EXECUTION_PAGE_COUNT", ""));
    }

    boolean isFillable = documentExtractionValidator.isFillable(document);

    // Fillable documents skip designateVendor and go to TALSATRA whatever preferredVendor or
    // processorId say.
    Vendor vendor = isFillable ? Vendor.TALSATRA : designateVendor(smartServiceOptions);
    DocumentUnderstandingClient client = documentUnderstandingClientProvider.get(vendor);

    ProductMetricsAggregatedDataCollector.recordDataWithCount(
        String.format("documentExtraction.execution.startDocExtraction.%s.doc.pageCount", client.getVendor().getVendorName()),
        pdfPageCount
    );

    final DocExtractJob docExtractJob;
    MessageSender messageSender;

    // GOOGLE jobs are uploaded and queued on the pending topic with a null processor id in the
    // token.
    if (Vendor.GOOGLE.equals(client.getVendor())) {
      // Default vendor: upload the document and hand the job to the pending topic
      docExtractJob = delegateToClient(documentId, DEFAULT_MAX_RETRY_COUNT, client, client::upload);
      PendingMessageToken pendingMessageToken = client.buildPendingMessageTokenForJob(docExtractJob, null);
      messageSender = () -> kafkaTopicManager.sendMessage(pendingMessageToken, "DOC_EXTRACT_PENDING_TOPIC");
    } else if (Vendor.GOOGLE_V1BETA3.equals(client.getVendor()) || Vendor.GOOGLE_V1.equals(client.getVendor())){
      // The versioned vendors also upload, but pass the processorId option into the pending token.
      String processorId = smartServiceOptions.get("processorId");
      docExtractJob = delegateToClient(documentId, DEFAULT_MAX_RETRY_COUNT, client, client::upload);
      PendingMessageToken pendingMessageToken = client.buildPendingMessageTokenForJob(docExtractJob, processorId);
      messageSender = () -> kafkaTopicManager.sendMessage(pendingMessageToken, "DOC_EXTRACT_PENDING_TOPIC");
    } else {
      // All other vendors start the job through the client
      // and hand it to the download topic.
      docExtractJob = delegateToClient(documentId, DEFAULT_MAX_RETRY_COUNT, client, client::start);
      DownloadMessageToken messageToken = client.buildDownloadMessageTokenForJob(docExtractJob);
      messageSender = () -> kafkaTopicManager.sendMessage(messageToken, "DOC_EXTRACT_DOWNLOAD_TOPIC");
    }

    // Start metrics and the job log run before the Kafka send, so they are recorded even when the
    // send then fails.
    DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR.recordDocumentStart(client.getVendor()
        .name());
    pdfTypeJobMetricsLogger.log(docExtractJob);

    try {
      messageSender.sendMessage();
    } catch (Exception e) {
      LOG.error("Unable to send document extraction request to kafka for id: {}", docExtractJob.getId(), e);
      docExtractJobService.updateStatus(docExtractJob.getId(), OcrOperationStatus.ERROR);
      throw new DocExtractionGenericException(docExtractJob.getId(), e);
    }

    return docExtractJob.getId();
  }


  Vendor designateVendor(Map<String, String> smartServiceOptions) {
    // The intention of this method is to determine, given the smart
    // service options provided to startDocExt, which type of vendor
    // will fulfill the request.

    if (!smartServiceOptions.containsKey("preferredVendor")) {
      // Without a preferredVendor key the result is GOOGLE, even when processorId is set.
      return Vendor.GOOGLE;
    }

    // Set only after the name parses, so the catch below can tell a bad name apart from a TALSATRA
    // plus processorId conflict.
    boolean isVendorValid = false;
    try {
      final String preferredVendor = smartServiceOptions.get("preferredVendor");
      // Uppercasing makes the match against VendorInputOptions names case-insensitive, so talsatra
      // selects TALSATRA.
      final String preferredVendorUpper = preferredVendor.toUpperCase();

      final StartDocExtractionActivity.VendorInputOptions inputVendor;
      try {
        inputVendor = StartDocExtractionActivity.VendorInputOptions.valueOf(preferredVendorUpper);
        isVendorValid = true;
      } catch (IllegalArgumentException | NullPointerException e){
        // If it's invalid, this will throw. Catch this throw
        // then throw a new exception to be handled below.
        throw new IllegalArgumentException();
      }

      final Vendor vendor;
      switch (inputVendor) {
        case TALSATRA:
          // TALSATRA with any processorId key, even one mapped to null, throws here. isVendorValid
          // is already true, so the error message names the conflict.
          if (smartServiceOptions.containsKey("processorId")) {
            throw new IllegalArgumentException();
          }
          Map<String, String> adminConsoleConfiguration = documentExtractionConfiguration.getConfigurationValues();
          // With the admin opt-in toggle on, TALSATRA_ML needs either the allow setting or
          // engineering features. With it off, enable_native_doc_service decides:
          // Boolean.parseBoolean yields TALSATRA_ML only for a case-insensitive "true", and a
          // missing or null value gives TALSATRA.
          boolean isTalsatraMlBuiltInEnabled = documentExtractionFeatureToggles.isTalsatraMlAdminConsoleOptInEnabled();
          if (isTalsatraMlBuiltInEnabled) {
            boolean isEngineering = featureToggleConfiguration.enableTalsatraEngineeringFeatures();
            if (documentExtractionConfiguration.getAllowTalsatraMlServiceValue() || isEngineering) {
              vendor = Vendor.TALSATRA_ML;
            } else {
              vendor = Vendor.TALSATRA;
            }
          } else {
            if (Boolean.parseBoolean(adminConsoleConfiguration.get("enable_native_doc_service"))) {
              vendor = Vendor.TALSATRA_ML;
            } else {
              vendor = Vendor.TALSATRA;
            }
          }
          break;
        // Every other input option is resolved by processorId. A non-null value gives GOOGLE_V1
        // when the DocumentAi V1 toggle is on and GOOGLE_V1BETA3 otherwise, while a null or absent
        // value gives GOOGLE.
        default:
          if (smartServiceOptions.get("processorId") != null) {
            vendor = documentExtractionFeatureToggles.isDocumentAiV1Enabled() ? Vendor.GOOGLE_V1 : Vendor.GOOGLE_V1BETA3;
          } else {
            vendor = Vendor.GOOGLE;
          }
          break;
      }

      // Records the resolved Vendor constant name, such as TALSATRA_ML, as a metric suffix.
      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.preferredVendor." + vendor);
      return vendor;
    } catch (IllegalArgumentException e) {
      // Both the unparseable-name case and the processorId conflict are counted as INVALID_VENDOR
      // and rethrown with a message. For a bad name, that message lists every VendorInputOptions
      // value joined by commas.
      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.preferredVendor.INVALID_VENDOR");

      // The message differs for the signature of the smart
      // service vs the internal data used by the service.
      final String errorText = isVendorValid ?
          "Cannot use TALSATRA vendor when a processor id is provided"
              :
          "Invalid vendor provided. Valid vendors are: "
              + Arrays.stream(StartDocExtractionActivity.VendorInputOptions.values()).map(StartDocExtractionActivity.VendorInputOptions::toString)
              .collect(Collectors.joining(", "));

      LOG.error(errorText);
      throw new IllegalArgumentException(errorText, e);
    }
  }

  /**
   * Common shape for client::upload and client::start, so delegateToClient can retry either one
   * the same way.
   */
  private interface ClientMethod {

    ClientResponse<DocExtractJob> call(Document document) throws DocExtractionGenericException, DocExtractionVendorException;
  }

  /**
   * Calls the client method and, on a retryable response, recurses with retryCount minus one. With
   * the default 2, calls run at counts 2, 1 and 0, and a third retryable response throws its
   * fallback exception. Each attempt reloads the document, revalidates its type and records the
   * started metrics again. Only a non-retryable response reaches docExtractJobService.create, and
   * the stored job it returns is the result.
   */
  private DocExtractJob delegateToClient(Long documentId, int retryCount, DocumentUnderstandingClient client, ClientMethod clientMethod) throws DocExtractionException {
    Document document = contentServiceAdapter.getDocument(documentId);

    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.started."
        + client.getVendor().toString());
    documentExtractionValidator.validateDocumentType(client, document.getExtension().toLowerCase());
    ClientResponse<DocExtractJob> docExtractJobResponse;
    try {
      // Each attempt has its own stopwatch, so the start time recorded below covers only the
      // attempt that got through.
      Stopwatch stopwatch = new Stopwatch();
      ProductMetricsAggregatedDataCollector.recordData(String.format("documentExtraction.execution.startDocExtraction.%s", client.getVendor().getVendorName()));
      docExtractJobResponse = clientMethod.call(document);
      if (docExtractJobResponse.isRetryableError()) {
        if (retryCount <= 0) {
          throw docExtractJobResponse.getFallbackException();
        } else {
          LOG.debug("Received a retry response from the client, attempting client call again for document with ID={}", document.getId());
          return delegateToClient(documentId, retryCount - 1, client, clientMethod);
        }
      }

      DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR.recordDocExtractionStartTime(stopwatch, client.getVendor().toString());
    } catch(DocExtractionVendorException e) {
      // Vendor failures are rewrapped, so callers see DocExtractionGenericException rather than
      // the vendor exception.
      throw new DocExtractionGenericException(e);
    }
    return docExtractJobService.create(docExtractJobResponse.getResultObject());
  }

  /**
   * The suppliers defer building the datatype and the applier until after the status and access
   * checks. As a result, a missing or unfinished job fails without touching the type provider.
   */
  @Override
  public Value<?> getPopulatedValue(long docExtractionId, long typeNumber, double confidenceThreshold, boolean useStructuredInfo) throws DocExtractionException {
    Supplier<CustomDatatype> customDatatypeSupplier = () -> customDataTypeFactory.createCustomDatatypeFromCdt(extendedDataTypeProvider.getType(typeNumber));
    Supplier<ValueMappingApplier> valueMappingApplierSupplier = () -> valueMappingApplierFactory.toType(typeNumber);
    return getPopulatedValue(docExtractionId, confidenceThreshold, useStructuredInfo, valueMappingApplierSupplier,customDatatypeSupplier);
  }

  /**
   * The AI skill data is fetched eagerly because it supplies the job id. The populated value is
   * then merged into that extraction data, and the merged value is returned.
   */
  @Override
  public Value getPopulatedValue(String executionId, double confidenceThreshold, boolean useStructuredInfo) throws DocExtractionException {
    AiSkillDocExtractionData extractionData = getExtractionData(executionId);
    Supplier<CustomDatatype> customDatatypeSupplier = () -> customDataTypeFactory.createCustomDatatypeFromAiSkillType(extractionData.getRootAiSkillField(), extractionData.getAiSkillId());
    Supplier<ValueMappingApplier> valueMappingApplierSupplier = valueMappingApplierFactory::toMap;
    final Value<?> populatedValue = getPopulatedValue(extractionData.getExtractionId(), confidenceThreshold, useStructuredInfo, valueMappingApplierSupplier, customDatatypeSupplier);
    return extractionData.merge(populatedValue);
  }

  /**
   * Retries happen inside getExtractionDataWithRetries. A remaining AiSkillDocExtractionException
   * is logged with the execution id and wrapped as DocExtractionGenericException.
   */
  private AiSkillDocExtractionData getExtractionData(String executionId) throws DocExtractionGenericException {
    final AiSkillDocExtractionData extractionData;
    try {
      extractionData = aiSkillClient.getExtractionDataWithRetries(executionId);
    } catch (AiSkillDocExtractionException e) {
      LOG.error("Error while trying to get the data for the execution {} from AI Skill", executionId, e);
      throw new DocExtractionGenericException(e);
    }
    return extractionData;
  }

  /**
   * Status is checked before access here, the reverse of getDocExtractJob. ERROR, INVALID_ID and
   * any other non-COMPLETE status each raise their own exception carrying docExtractionId.
   */
  private Value<?> getPopulatedValue(long docExtractionId,
                                     double confidenceThreshold,
                                     boolean useStructuredInfo,
                                     Supplier<ValueMappingApplier> valueMappingApplierSupplier,
                                     Supplier<CustomDatatype> customDatatypeSupplier) throws JobInvalidIdException, InvalidReconcileArgumentsException, JobErroredException, JobInProgressException {
    final DocExtractJob docExtractJob = tryGetJob(docExtractionId, ErrorCode.DOC_EXTRACT_NO_RESULT_LOOKUP_PERMISSIONS);

    OcrOperationStatus jobStatus = docExtractJob.getJobStatus();
    if (jobStatus == OcrOperationStatus.ERROR) {
      throw new JobErroredException(docExtractionId);
    }
    if (jobStatus == OcrOperationStatus.INVALID_ID) {
      throw new JobInvalidIdException(docExtractionId);
    }
    if (jobStatus != OcrOperationStatus.COMPLETE) {
      throw new JobInProgressException(docExtractionId);
    }
    Long interpretedDocId = docExtractJob.getInterpretedResultsDocId();
    Long contentDocId = docExtractJob.getTalsatraDocId();

    documentExtractionValidator.validateJobAccess(
        contentDocId,
        docExtractionId,
        ErrorCode.DOC_EXTRACT_NO_RESULT_LOOKUP_PERMISSIONS
    );

    // Used to escalate security to put access on the document service calls needed to get the interpreted result doc from content service
    final OcrResult result = getInterpretedResultWithSecurity(docExtractionId, interpretedDocId, docExtractJob);

    // Same fuzzy rule as the getMappingResults path: it is off only for TALSATRA.
    final boolean useFuzzyQueries = docExtractJob.getVendor() != Vendor.TALSATRA;
    final CustomDatatype customDatatype = customDatatypeSupplier.get();
    // Get key values matching model for each field
    final Map<String, Collection<KeyData>> fieldNamesToKeyData =
        esPredictionFacade.getPredictedValuesForFields(result, confidenceThreshold, customDatatype, useStructuredInfo, useFuzzyQueries);
    // The applier supplier is invoked only after prediction, as the last step.
    return getPopulatedValue(fieldNamesToKeyData,
        customDatatype,
        valueMappingApplierSupplier.get());
  }

  /**
   * Runs the access check and the document read as admin. Access is checked against the
   * interpreted result document using the interpreted-result error code. An IOException is logged
   * and becomes DocExtractionGenericException, while a JobInvalidIdException is logged and
   * rethrown unchanged.
   */
  private OcrResult getInterpretedResultWithSecurity(long docExtractionId, Long interpretedDocId, DocExtractJob job) {
    return securityEscalator.runAsAdmin(() -> {
          try {
            documentExtractionValidator.validateJobAccess(interpretedDocId, docExtractionId,
                ErrorCode.DOC_INTERPRETED_NO_RESULT_LOOKUP_PERMISSIONS
            );
            return contentServiceAdapter.getInterpretedResult(interpretedDocId);
          } catch (IOException e) {
            LOG.error("Unable to access the interpreted results document ({}) from job ({})", interpretedDocId, docExtractionId);
            throw new DocExtractionGenericException(docExtractionId, e);
          } catch (JobInvalidIdException e) {
            LOG.error("Unable to map interpreted results doc ({}) to the OCR job context map for job ({}})", interpretedDocId, job.getId(), e);
            throw e;
          }
        }
    );
  }

  /**
   * Final step of both result paths: the mapper assigns values from the key data to each
   * CustomField, and the applier chosen by the caller turns that mapping into the returned Value.
   */
  private Value<?> getPopulatedValue(Map<String, Collection<KeyData>> fieldNamesToKeyData, CustomDatatype customDatatype, ValueMappingApplier valueMappingApplier) {
    Map<CustomField, Object> mapping = customDatatypeMapper.map(customDatatype, fieldNamesToKeyData);
    return valueMappingApplier.apply(mapping);
  }

  /**
   * Lets each vendor branch in addJob prepare its Kafka send and run it later, so any exception it
   * throws is handled in one place.
   */
  private interface MessageSender {
    void sendMessage() throws Exception;
  }
}
