/*
 * Holds dot-separated metric key strings for document extraction, grouped by stage: mapping
 * results to a CDT, per-field reconciliation, job status and result fetches, job start, Google
 * vendor errors, queue polling, Talsatra KVP and OCR requests, and Google processor client creation
 * and migration. Each key is a root string joined to a leaf, so every key in a group shares one
 * prefix. Keys ending in a dot are prefixes that take a further segment. Keys holding %s are
 * patterns that String.format fills before use.
 */
package com.talsatra.documentunderstanding.common;

public final class DocumentExtractionMetricConstants {
  /**
   * These leaf names are shared by the status and result groups below, so one outcome ends the
   * same way under both roots, e.g. "...docExtractionStatus.success" and
   * "...docExtractionResult.success".
   */
  private static final String SUCCESS = "success";
  private static final String INVALID_JOB_ID = "invalidJobID";
  private static final String DOC_DELETED = "docDeleted";
  private static final String INVALID_PERMISSIONS = "invalidPermissions";

  //de => Document Extraction
  // de.mapping.* => map the fields types of document extraction to the Document Extraction Cdt
  private static final String DE_MAPPING_ROOT = "documentExtraction.execution.mapping.";
  public static final String DE_MAPPING_STARTED = DE_MAPPING_ROOT + "started";
  /**
   * Resolves to "documentExtraction.execution.mapping.replacedNewLinesCount"; every key in this
   * group starts with that mapping root.
   */
  public static final String DE_MAPPING_REPLACED_NEWLINES = DE_MAPPING_ROOT + "replacedNewLinesCount";

  /**
   * Intermediate prefix ending in a dot. The esMatch keys below append their leaf to it, and the
   * kvpPlus ones add one more level, as in "esMatch.kvpPlus.fuzzyCount".
   */
  private static final String DE_MAPPING_KEYS_ESMATCH = DE_MAPPING_ROOT + "esMatch.";
  public static final String DE_MAPPING_KEYS_ESMATCH_FUZZY = DE_MAPPING_KEYS_ESMATCH + "fuzzyCount";
  public static final String DE_MAPPING_KEYS_ESMATCH_EXACT = DE_MAPPING_KEYS_ESMATCH + "exactCount";
  public static final String DE_MAPPING_KEYS_ESMATCH_SNIPPET = DE_MAPPING_KEYS_ESMATCH + "snippetCount";
  public static final String DE_MAPPING_KEYS_ESMATCH_KVP_PLUS_FUZZY = DE_MAPPING_KEYS_ESMATCH + "kvpPlus.fuzzyCount";
  public static final String DE_MAPPING_KEYS_ESMATCH_KVP_PLUS_EXACT = DE_MAPPING_KEYS_ESMATCH + "kvpPlus.exactCount";

  private static final String DE_MAPPING_KEYS_OMITTED = DE_MAPPING_ROOT + "vendorKeys.omitted.";
  public static final String DE_MAPPING_KEYS_OMITTED_CONFIDENCE = DE_MAPPING_KEYS_OMITTED + "confidenceCount";
  public static final String DE_MAPPING_KEYS_OMITTED_DUPLICATE = DE_MAPPING_KEYS_OMITTED + "duplicateCount";

  private static final String DE_MAPPING_FIELD_TYPES = DE_MAPPING_ROOT + "cdtFieldType.";
  /**
   * Unlike its siblings, this public key ends with a dot, so it is a prefix to extend with another
   * segment rather than a complete key.
   */
  public static final String DE_MAPPING_FIELD_TYPES_COUNT = DE_MAPPING_FIELD_TYPES + "countTypeNumber.";
  public static final String DE_MAPPING_FIELD_TYPES_SUPPORTED = DE_MAPPING_FIELD_TYPES + "supportedCount";
  public static final String DE_MAPPING_FIELD_TYPES_UNSUPPORTED = DE_MAPPING_FIELD_TYPES + "unsupportedCount";

  private static final String DE_MAPPING_FIELD_SUPPORTED_ROOT = DE_MAPPING_FIELD_TYPES + "supported.";
  public static final String DE_MAPPING_FIELD_SUPPORTED_EMPTY = DE_MAPPING_FIELD_SUPPORTED_ROOT + "unmappedCount";
  public static final String DE_MAPPING_FIELD_SUPPORTED_AUTOMAPPED = DE_MAPPING_FIELD_SUPPORTED_ROOT + "autoMappedCount";

  // Reconciliation metrics per mapped field and vendor

  public static final String DE_MAPPING_FIELD_AND_VENDOR_PREFIX = "documentExtraction.execution."
          + "reconcileDocExtraction.mapping.%s.%s.";

  /**
   * Both %s placeholders of the prefix remain, so String.format needs two arguments in order. With
   * "a" and "b" the result is
   * "documentExtraction.execution.reconcileDocExtraction.mapping.a.b.automappedFieldCount". The
   * three formats below follow the same pattern.
   */
  public static final String DE_MAPPING_FIELD_AND_VENDOR_AUTOMAPPED_FORMAT = DE_MAPPING_FIELD_AND_VENDOR_PREFIX
          + "automappedFieldCount";

  public static final String DE_MAPPING_FIELD_AND_VENDOR_SELECTEDFROMDOCUMENT_FORMAT
          = DE_MAPPING_FIELD_AND_VENDOR_PREFIX + "selectedFromDocumentCount";

  public static final String DE_MAPPING_FIELD_AND_VENDOR_SELECTEDWITHSNIPPINGTOOL_FORMAT
          = DE_MAPPING_FIELD_AND_VENDOR_PREFIX + "selectedWithSnippingToolCount";

  public static final String DE_MAPPING_FIELD_AND_VENDOR_MANUALLYENTERED_FORMAT = DE_MAPPING_FIELD_AND_VENDOR_PREFIX
          + "manuallyEnteredCount";

  //Table specific metrics
  public static final String DE_MAPPING_FIELD_AND_VENDOR_TABLE_PREFIX = "documentExtraction.execution."
          + "reconcileDocExtraction.mapping.%s.Table.";

  /**
   * The table prefix has a single %s, with a fixed "Table" segment where the second placeholder
   * would be, so these formats take one argument. For example, "a" gives
   * "...mapping.a.Table.automappedTable".
   */
  public static final String DE_MAPPING_FIELD_AND_VENDOR_TABLE_AUTOMAPPED_FORMAT = DE_MAPPING_FIELD_AND_VENDOR_TABLE_PREFIX
          + "automappedTable";

  public static final String DE_MAPPING_FIELD_AND_VENDOR_TABLE_MANUALLYFROMEMPTY_FORMAT
          = DE_MAPPING_FIELD_AND_VENDOR_TABLE_PREFIX + "manuallyFromEmptyTable";

  public static final String DE_MAPPING_FIELD_AND_VENDOR_TABLE_SELECTEDFROMAUTODETECTED_FORMAT
          = DE_MAPPING_FIELD_AND_VENDOR_TABLE_PREFIX + "selectedFromAutodetectedTable";

  public static final String DE_MAPPING_FIELD_AND_VENDOR_TABLE_SELECTEDWITHTABLEBOUNDARYDRAWING_FORMAT
          = DE_MAPPING_FIELD_AND_VENDOR_TABLE_PREFIX + "selectedWithTableBoundaryDrawing";

  // docExtractionStatus.* => status of DE (did the doc extraction job complete)
  private static final String DE_STATUS_ROOT = "documentExtraction.execution.docExtractionStatus.";
  /**
   * Exception keys sit one level below the status root, under "exception.", apart from the success
   * key.
   */
  private static final String DE_STATUS_EXCEPTION_ROOT = DE_STATUS_ROOT + "exception.";
  public static final String DE_STATUS_FUNCTION_SUCCESS = DE_STATUS_ROOT + SUCCESS;
  /**
   * Ends with a dot, so it is a prefix for a further status segment rather than a complete key.
   */
  public static final String DE_STATUS_FUNCTION_STATUS = DE_STATUS_ROOT + "status.";
  public static final String DE_STATUS_FUNCTION_EXCEPTION_INVALID_JOB = DE_STATUS_EXCEPTION_ROOT + INVALID_JOB_ID;
  public static final String DE_STATUS_FUNCTION_EXCEPTION_DOC_DELETED = DE_STATUS_EXCEPTION_ROOT + DOC_DELETED;
  public static final String DE_STATUS_FUNCTION_EXCEPTION_DOC_INVALID_PERMISSIONS = DE_STATUS_EXCEPTION_ROOT + INVALID_PERMISSIONS;

  // docExtractionResult.* => result of DE (did we successfully fetch the result)
  private static final String DE_RESULT_ROOT = "documentExtraction.execution.docExtractionResult.";
  private static final String DE_RESULT_EXCEPTION_ROOT = DE_RESULT_ROOT + "exception.";
  private static final String DE_RESULT_FUNCTION_CONFIDENCE_ROOT = DE_RESULT_ROOT + "confidence.";
  public static final String DE_RESULT_FUNCTION_SUCCESS = DE_RESULT_ROOT + SUCCESS;
  /**
   * These use the same leaves as the status exceptions above, so a status failure and a result
   * failure differ only by their root.
   */
  public static final String DE_RESULT_FUNCTION_EXCEPTION_INVALID_JOB = DE_RESULT_EXCEPTION_ROOT + INVALID_JOB_ID;
  public static final String DE_RESULT_FUNCTION_EXCEPTION_DOC_DELETED = DE_RESULT_EXCEPTION_ROOT + DOC_DELETED;
  public static final String DE_RESULT_FUNCTION_EXCEPTION_DOC_INVALID_PERMISSIONS = DE_RESULT_EXCEPTION_ROOT + INVALID_PERMISSIONS;
  public static final String DE_RESULT_FUNCTION_CONFIDENCE_CUSTOM = DE_RESULT_FUNCTION_CONFIDENCE_ROOT + "customValue";
  /**
   * Confidence keys form their own subgroup under the result root, beside the success and
   * exception keys.
   */
  public static final String DE_RESULT_FUNCTION_CONFIDENCE_DEFAULT = DE_RESULT_FUNCTION_CONFIDENCE_ROOT + "default";
  public static final String DE_RESULT_FUNCTION_CONFIDENCE_VALUE = DE_RESULT_FUNCTION_CONFIDENCE_ROOT + "value";

  // startDocExtraction.* => start our doc extraction job
  private static final String DE_START_EXTRACTION_ROOT = "documentExtraction.execution.startDocExtraction.";
  private static final String DE_START_EXTRACTION_DOC_ROOT = DE_START_EXTRACTION_ROOT + "doc.";
  private static final String DE_START_EXTRACTION_RESULT_ROOT = DE_START_EXTRACTION_ROOT + "result.";
  private static final String DE_START_EXTRACTION_ERROR_ROOT = DE_START_EXTRACTION_ROOT + "error.";
  private static final String DE_START_EXTRACTION_GOOGLE_ERROR_ROOT = DE_START_EXTRACTION_ROOT + "google.error.";
  private static final String DE_START_EXTRACTION_TALSATRA_KVP_ROOT = DE_START_EXTRACTION_ROOT + "talsatra.kvp.";
  /**
   * This root has an upper-case "TALSATRA_ML" segment, so its keys differ in form from the
   * lower-case "talsatra.kvp." root above.
   */
  private static final String DE_START_EXTRACTION_TALSATRA_OCR_ROOT = DE_START_EXTRACTION_ROOT + "TALSATRA_ML.ocr.";


  // 1. fail before sending anything to vendor
  public static final String DE_START_EXTRACTION_ERROR_EXCESSIVE_FILE_SIZE = DE_START_EXTRACTION_ERROR_ROOT + "excessiveFileSize";
  public static final String DE_START_EXTRACTION_ERROR_EXCESSIVE_PAGE_COUNT = DE_START_EXTRACTION_ERROR_ROOT + "excessivePageCount";
  public static final String DE_START_EXTRACTION_ERROR_ENCRYPTED_DOC = DE_START_EXTRACTION_ERROR_ROOT + "encryptedPdf";
  public static final String DE_START_EXTRACTION_ERROR_FAILED_FETCH_PAGE_COUNT = DE_START_EXTRACTION_ERROR_ROOT + "failedToFetchPageCount";
  public static final String DE_START_EXTRACTION_ERROR_FAILED_TO_SEARCH_FIELDS = DE_START_EXTRACTION_ERROR_ROOT + "failedToFetchFields";
  // 2. document => documentExtraction.execution.startDocExtraction.doc.*
  public static final String DE_START_EXTRACTION_DOC_FIELD_TYPE_COUNT = DE_START_EXTRACTION_DOC_ROOT + "fieldType.";
  /**
   * Like the fieldType key above, this ends with a dot and is a prefix to be extended.
   */
  public static final String DE_START_EXTRACTION_DOC_EXTENSION = DE_START_EXTRACTION_DOC_ROOT + "extension.";
  public static final String DE_START_EXTRACTION_DOC_SIZE = DE_START_EXTRACTION_DOC_ROOT + "sizeKB";
  public static final String DE_START_EXTRACTION_DOC_PAGE_COUNT = DE_START_EXTRACTION_DOC_ROOT + "pageCount";
  /**
   * The placeholder sits between the start root and ".doc.pageCount". Formatting with "X" yields
   * "documentExtraction.execution.startDocExtraction.X.doc.pageCount".
   */
  public static final String DE_START_EXTRACTION_PER_VENDOR_PAGE_COUNT_FORMAT =
      DE_START_EXTRACTION_ROOT + "%s" + ".doc.pageCount";
  /**
   * This is just the start root followed by %s, so the single format argument becomes the whole
   * final segment.
   */
  public static final String DE_START_EXTRACTION_ADD_JOB_EXECUTION_FORMAT = DE_START_EXTRACTION_ROOT + "%s";

  // 3. Number of Vendors used for doc
  public static final String DE_START_EXTRACTION_VENDOR = DE_START_EXTRACTION_ROOT + "started.";
  /**
   * Both this key and the started key above end with a dot and serve as prefixes.
   */
  public static final String DE_START_EXTRACTION_PREFERRED_VENDOR = DE_START_EXTRACTION_ROOT + "preferredVendor.";

  // 4. Results from Vendor
  public static final String DE_START_EXTRACTION_OK_INDIVIDUAL_RAW_RESULT_SIZE = DE_START_EXTRACTION_RESULT_ROOT + "raw.success.sizeKB";
  /**
   * The success, error and all groups below use the same three leaves: sizeKB, totalSizeKBPerJob
   * and fileCountPerJob. They differ only in using "raw.success.", "raw.error." or plain "raw."
   * under the result root.
   */
  public static final String DE_START_EXTRACTION_OK_RAW_TOTAL_RESULT_SIZE = DE_START_EXTRACTION_RESULT_ROOT + "raw.success.totalSizeKBPerJob";
  public static final String DE_START_EXTRACTION_OK_RAW_FILE_COUNT = DE_START_EXTRACTION_RESULT_ROOT + "raw.success.fileCountPerJob";

  public static final String DE_START_EXTRACTION_ERROR_INDIVIDUAL_RAW_RESULT_SIZE = DE_START_EXTRACTION_RESULT_ROOT + "raw.error.sizeKB";
  public static final String DE_START_EXTRACTION_ERROR_RAW_TOTAL_RESULT_SIZE = DE_START_EXTRACTION_RESULT_ROOT + "raw.error.totalSizeKBPerJob";
  public static final String DE_START_EXTRACTION_ERROR_RAW_FILE_COUNT = DE_START_EXTRACTION_RESULT_ROOT + "raw.error.fileCountPerJob";

  public static final String DE_START_EXTRACTION_ALL_INDIVIDUAL_RAW_RESULT_SIZE = DE_START_EXTRACTION_RESULT_ROOT + "raw.sizeKB";
  public static final String DE_START_EXTRACTION_ALL_RAW_TOTAL_RESULT_SIZE = DE_START_EXTRACTION_RESULT_ROOT + "raw.totalSizeKBPerJob";
  public static final String DE_START_EXTRACTION_ALL_RAW_FILE_COUNT = DE_START_EXTRACTION_RESULT_ROOT + "raw.fileCountPerJob";

  // 5. Errors from the Google Doc Vendor
  public static final String DE_START_EXTRACTION_ERROR_GOOGLE_START_JOB_UPLOAD = DE_START_EXTRACTION_GOOGLE_ERROR_ROOT + "startJob.upload";
  /**
   * This is the upload key above plus a trailing dot, so it is a prefix to extend while the other
   * is a complete key. The start-job pair below works the same way.
   */
  public static final String DE_START_EXTRACTION_ERROR_GOOGLE_START_JOB_UPLOAD_STATUS_CODE
      = DE_START_EXTRACTION_GOOGLE_ERROR_ROOT + "startJob.upload.";

  public static final String DE_START_EXTRACTION_ERROR_GOOGLE_START_JOB_START = DE_START_EXTRACTION_GOOGLE_ERROR_ROOT + "startJob.start";
  public static final String DE_START_EXTRACTION_ERROR_GOOGLE_START_JOB_START_STATUS_CODE
      = DE_START_EXTRACTION_GOOGLE_ERROR_ROOT + "startJob.start.";


  // 7. Queue Service Polls of Vendor per Job.
  public static final String DE_START_EXTRACTION_QUEUE_TIMEOUT = DE_START_EXTRACTION_ROOT + "query.error.jobTimeout";
  /**
   * The timeout key and both poll-count keys share a "query." level under the start root, split
   * into "complete" and "error".
   */
  public static final String DE_START_EXTRACTION_QUEUE_COMPLETE_POLL = DE_START_EXTRACTION_ROOT + "query.complete.pollCount";
  public static final String DE_START_EXTRACTION_QUEUE_ERROR_POLL = DE_START_EXTRACTION_ROOT + "query.error.pollCount";

  //Talsatra Document Extraction KVP metrics
  public static final String DE_START_EXTRACTION_TALSATRA_KVP_REQUEST_COUNT = DE_START_EXTRACTION_TALSATRA_KVP_ROOT + "predict.request.requestCount";
  /**
   * The request keys record count, round-trip milliseconds and content length, all under
   * "predict.request.", while results and retries use "predict.result." and "predict.error.".
   */
  public static final String DE_START_EXTRACTION_TALSATRA_KVP_ROUND_TRIP_DURATION = DE_START_EXTRACTION_TALSATRA_KVP_ROOT + "predict.request.roundTripMs";
  public static final String DE_START_EXTRACTION_TALSATRA_KVP_REQUEST_CONTENT_LENGTH_SIZE = DE_START_EXTRACTION_TALSATRA_KVP_ROOT + "predict.request.contentLength";
  /**
   * A single %s fills the final segment after "predict.response.".
   */
  public static final String DE_START_EXTRACTION_TALSATRA_KVP_STATUS_CODE_FORMAT = DE_START_EXTRACTION_TALSATRA_KVP_ROOT + "predict.response.%s";
  public static final String DE_START_EXTRACTION_TALSATRA_KVP_RESULT_CONTENT_LENGTH_SIZE = DE_START_EXTRACTION_TALSATRA_KVP_ROOT + "predict.result.raw.contentLength";
  public static final String DE_START_EXTRACTION_TALSATRA_KVP_ERROR_RETRY_COUNT = DE_START_EXTRACTION_TALSATRA_KVP_ROOT + "predict.error.retryCount";

  //Talsatra Document Extraction OCR metrics: how many pages of TALSATRA_ML go to each AWS region

  //measure Feature: Textract page count per aws RegionName
  public static final String DE_START_EXTRACTION_TALSATRA_TEXTRACT_COUNT_PER_REGION = DE_START_EXTRACTION_TALSATRA_OCR_ROOT + "awsTextract.%s.pageCount";
  //measure Feature: Natively extracted Textract page count per aws RegionName
  public static final String DE_START_EXTRACTION_TALSATRA_NATIVE_OCR_COUNT_PER_REGION = DE_START_EXTRACTION_TALSATRA_OCR_ROOT + "native.%s.pageCount";
  //measure Feature: pdfPlumber page count per aws RegionName

  public static final String DE_START_EXTRACTION_TALSATRA_PDFPLUMBER_COUNT_PER_REGION = DE_START_EXTRACTION_TALSATRA_OCR_ROOT + "pdfPlumber.%s.pageCount";

  // Google Document Processor Client Metrics
  public static final String DE_PROCESSOR_CLIENT_ROOT = "documentExtraction.googleProcessor.client.";
  /**
   * Client keys live under "documentExtraction.googleProcessor.client.", outside the "execution"
   * tree used above. Here failure is a dotted prefix, while success is a complete key.
   */
  public static final String DE_PROCESSOR_CREATION_ROOT = DE_PROCESSOR_CLIENT_ROOT + "create.";
  public static final String PROCESSOR_CLIENT_METRIC_CREATE_FAILURE_PREFIX = DE_PROCESSOR_CREATION_ROOT + "failure.";
  public static final String PROCESSOR_CLIENT_METRIC_CREATE_SUCCESS = DE_PROCESSOR_CREATION_ROOT + "success";

  //Document Processor MigrationMetrics:
  public static final String DE_PROCESSOR_MIGRATION_ROOT = "documentExtraction.googleProcessor.migration.";
  /**
   * Migration has a public dotted prefix for failure and one for success, and every specific
   * migration key below is built from one of them.
   */
  public static final String DE_PROCESSOR_MIGRATION_FAILURE_PREFIX = DE_PROCESSOR_MIGRATION_ROOT + "failure.";
  public static final String DE_PROCESSOR_MIGRATION_UNEXPECTED_EXCEPTION = DE_PROCESSOR_MIGRATION_FAILURE_PREFIX + "unexpectedException";
  public static final String DE_PROCESSOR_MIGRATION_CREATE_EXCEPTION = DE_PROCESSOR_MIGRATION_FAILURE_PREFIX + "createProcessorException";
  public static final String DE_PROCESSOR_MIGRATION_LIST_EXCEPTION = DE_PROCESSOR_MIGRATION_FAILURE_PREFIX + "listProcessorException";
  public static final String DE_PROCESSOR_MIGRATION_IO_EXCEPTION = DE_PROCESSOR_MIGRATION_FAILURE_PREFIX + "createProcessorIOException";

  public static final String PROCESSOR_MIGRATION_GET_CLIENT_FAILURE = DE_PROCESSOR_MIGRATION_FAILURE_PREFIX + "getClientError";
  public static final String PROCESSOR_MIGRATION_PROCESSOR_PERSISTENCE_FAILURE = DE_PROCESSOR_MIGRATION_FAILURE_PREFIX + "persistenceError";

  public static final String DE_PROCESSOR_MIGRATION_SUCCESS_PREFIX = DE_PROCESSOR_MIGRATION_ROOT + "success.";
  public static final String DE_PROCESSOR_MIGRATION_PROCESSOR_ALREADY_CONFIGURED = DE_PROCESSOR_MIGRATION_SUCCESS_PREFIX + "processorAlreadyConfigured";
  public static final String DE_PROCESSOR_MIGRATION_PROCESSOR_CREATED = DE_PROCESSOR_MIGRATION_SUCCESS_PREFIX + "processorCreated";

  /**
   * The private constructor means the class only holds static constants and is never instantiated.
   */
  private DocumentExtractionMetricConstants() {}
}
