/*
 * Checks documents before extraction and checks access when a job's document is looked up. Checks
 * cover the file extension, the size in MB, the PDF page count and whether a PDF is fillable. Size
 * and page limits come from the injected limits configuration. Content is read either from the
 * Document's own stream or through the content service adapter. Each failed check logs, records a
 * product metric and throws an exception with a formatted message. The checks share no mutable
 * state and can be called in any order.
 */
package com.talsatra.documentunderstanding.common;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.JobInvalidIdException;
import com.talsatra.documentunderstanding.pdf.PdfInspector;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.suiteapi.common.exceptions.TalsatraStorageException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class DocumentExtractionValidator {
  /**
   * Divisor that turns getSizeInKB into megabytes, e.g. 2048 KB becomes 2.0 MB.
   */
  public static final int KB_PER_MB = 1024;

  private static final Logger LOG = Logger.getLogger(DocumentExtractionValidator.class);

  private static final String UNSUPPORTED_DOC_EXTENSION_ERROR =
      "An invalid document type was received for the Start Doc Extraction Smart Service. Valid document types are %s but received %s.";

  private static final String DOC_SIZE_TOO_LARGE_ERROR =
      "An error has occurred while attempting to start document extraction. " +
          "Please ensure your documents do not exceed the supported limits. " +
          "The document to be uploaded is too large (%.2f MB). " +
          "Only documents smaller than %.2f MB are currently supported.";

  private static final String TOO_MANY_PAGES_ERROR =
      "An error has occurred while attempting to start document extraction. " +
          "Please ensure your documents do not exceed the supported limits. " +
          "The document to be uploaded has too many pages (%d pages). " +
          "Only documents with fewer than %d pages are supported.";

  /**
   * Both id-based messages format document.getId() with %d, so they need an integral id.
   */
  private static final String FAILED_TO_FETCH_PAGE_INFORMATION = "Failed to fetch page size information for document %d.";

  private static final String FAILED_TO_LOAD_PDF_DUE_TO_PASSWORD = "Failed to load the provided document %d because it is password protected.";

  // Extensions this product itself accepts for extraction, independent of what the vendor supports.
  private static final Set<String> APPN_RECONCILE_SUPPORTED_EXTENSIONS = ImmutableSet.of("pdf");

  /**
   * Read on every check rather than cached, so the size and page limits in use are whatever the
   * configuration returns at call time.
   */
  private final DocumentExtractionLimitsConfiguration extractionLimitsConfig;
  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final PdfInspector pdfInspector;
  /**
   * Validates all documents up to the vendor level limitations to determine if they can be extracted.
   */
  public DocumentExtractionValidator(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                     DocumentExtractionLimitsConfiguration extractionLimitsConfig,
                                     PdfInspector pdfInspector) {
    this.contentServiceAdapter = contentServiceAdapter;
    this.extractionLimitsConfig = extractionLimitsConfig;
    this.pdfInspector = pdfInspector;
  }

  /**
   * Determines if Talsatra document can be accessed from the context of current user.
   */
  public void validateJobAccess(Long talsatraDocId, long jobId, ErrorCode errorCode)
      throws JobInvalidIdException {
    // A document counts as inaccessible when the adapter reports no view permission or the lookup
    // throws.
    boolean shouldFailJobRetrieval;
    boolean isDocumentDeleted = false;

    try {
      shouldFailJobRetrieval = !contentServiceAdapter.hasAccessToDoc(talsatraDocId);
    } catch (InvalidContentException | NullPointerException e) {
      // An exception from the access check is treated as a deleted document, which makes
      // logErrorMetric choose a docDeleted metric instead of invalidPermissions.
      shouldFailJobRetrieval = true;
      isDocumentDeleted = true;
    }

    if (shouldFailJobRetrieval) {
      LOG.error(String.format("Unable to access document (%d) from job (%d)", talsatraDocId, jobId));

      logErrorMetric(isDocumentDeleted, errorCode);

      throw new JobInvalidIdException(errorCode, jobId);
    }
  }

  /**
   * Determines whether vendor and product currently support extracting from the document extension that was provided.
   *
   * @param client a {@link DocumentUnderstandingClient}
   * @param docExtension the extension of the file to be extracted
   * @throws InvalidDocumentAttributesException if client or product do not support extracting from the document extension
   */
  public void validateDocumentType(DocumentUnderstandingClient client, String docExtension)
      throws InvalidDocumentAttributesException {
    // The extension must be in both this class's set and the client's vendor set, and matching is
    // exact, so "PDF" is rejected. The vendor set is not queried when the first set already
    // rejects.
    if (APPN_RECONCILE_SUPPORTED_EXTENSIONS.contains(docExtension) &&
        client.getVendorSupportedExtensions().contains(docExtension)) {
      return;
    }

    // The message lists only this class's own set, e.g. "[pdf]", even when the vendor set was the
    // one that rejected.
    throw new InvalidDocumentAttributesException(String.format(UNSUPPORTED_DOC_EXTENSION_ERROR, Arrays.toString(
        APPN_RECONCILE_SUPPORTED_EXTENSIONS.toArray()), docExtension));
  }

  /**
   * Determines whether vendor currently supports extracting the document at the current size. Also records the size
   * of the file in a product metric in KB.
   *
   * @param document The Talsatra document of the file we are going to extract.
   * @throws InvalidDocumentAttributesException if vendor does not support extracting from the document size
   */
  public void validateDocumentSize(Document document) throws InvalidDocumentAttributesException {
    double docSizeInKilobytes = document.getSizeInKB();

    double docSizeInMegabytes = docSizeInKilobytes / KB_PER_MB;
    double sizeThreshold = extractionLimitsConfig.getMaxAllowedDocFileSizeMb();
    // The KB size is truncated to a long and recorded before the limit check, so rejected
    // documents are measured too.
    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.doc.sizeKB",
        (long) docSizeInKilobytes);
    // The comparison is strictly greater, so a document exactly at the limit passes. With a 50 MB
    // limit, 51200 KB (50.0 MB) passes and 51201 KB (about 50.001 MB) is rejected.
    if (docSizeInMegabytes > sizeThreshold) {
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.error.excessiveFileSize");
      throw new InvalidDocumentAttributesException(
          String.format(DOC_SIZE_TOO_LARGE_ERROR, docSizeInMegabytes, sizeThreshold));
    }
  }

  /**
   * Loads the PDF to count its pages, records the count under the caller's metric key (or the
   * default key when the given key is empty), then applies the configured page limit. On success
   * it returns the count.
   */
  public int validatePdfDocumentPageCount(Document document, String aiSkillPageCountMetricKey) throws InvalidDocumentAttributesException {
    int pageCountThreshold = extractionLimitsConfig.getMaxAllowedDocPageCount();

    int docPageCount;
    // try-with-resources closes the PDDocument, which releases the temporary file used as its
    // buffer.
    try (PDDocument pdfDoc = memoryEfficientLoadPdf(document)) {
      docPageCount = pdfDoc.getNumberOfPages();
      ProductMetricsAggregatedDataCollector.recordData(!aiSkillPageCountMetricKey.isEmpty() ? aiSkillPageCountMetricKey
          : "documentExtraction.execution.startDocExtraction.doc.pageCount", docPageCount);
    } catch (InvalidPasswordException e) {
      String errorString = String.format(FAILED_TO_LOAD_PDF_DUE_TO_PASSWORD, document.getId());
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.error.encryptedPdf");
      LOG.error(errorString, e);
      throw new InvalidDocumentAttributesException(errorString);
    } catch (Exception e) { //each of these exceptions caught bubble up the same.
      String errorString = String.format(FAILED_TO_FETCH_PAGE_INFORMATION, document.getId());
      LOG.error(errorString, e);
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.error.failedToFetchPageCount");
      throw new InvalidDocumentAttributesException(errorString);
    }

    // only verify against the page count threshold if it's greater than 0.
    if (pageCountThreshold > 0 && docPageCount > pageCountThreshold) {
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.error.excessivePageCount");
      throw new InvalidDocumentAttributesException(
          String.format(TOO_MANY_PAGES_ERROR, docPageCount, pageCountThreshold));
    }

    return docPageCount;
  }

  /**
   * Answers false for non-PDFs without reading any content. The extension test ignores case here,
   * unlike validateDocumentType. For PDFs, the inspector receives a supplier, so the stream is
   * opened only when the inspector asks for it.
   */
  public boolean isFillable(Document document) {
    if (!"pdf".equalsIgnoreCase(document.getExtension())) {
      return false;
    }
    Optional<Boolean> isFillable = pdfInspector.isFillable(() -> {
      try {
        return contentServiceAdapter.getDocumentInputStream(document.getId());
      } catch (Exception e) {
        // Checked exceptions from the adapter are wrapped because the supplier lambda cannot throw
        // them.
        throw new RuntimeException(e);
      }
    });
    // An empty result means the fields could not be read. It is recorded as a metric and then
    // treated as not fillable.
    if (!isFillable.isPresent()) {
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.error.failedToFetchFields");
    }
    return isFillable.orElse(false);
  }

  /**
   * This builds a PDDocument that is configured to use a temporary file as its memory buffer, and minimizes the
   * size of the memory buffer while loading a PDF.  This method is appropriate when you have extremely low memory
   * conditions and don't care about performance.
   *
   * @param document the Talsatra document we want to use in the PDDocument.
   * @return The loaded documents configured to use a temporary file to minimize memory impact.
   * @throws IOException if there is an error while loading the PDDocument or reading the file
   */
  private PDDocument memoryEfficientLoadPdf(Document document) throws IOException {
    // setupTempFileOnly makes PDFBox buffer the parsed PDF in a temporary file rather than main
    // memory.
    MemoryUsageSetting memUsageSetting = MemoryUsageSetting.setupTempFileOnly();
    // Only the source stream is closed here. The returned PDDocument stays open, and the caller
    // must close it.
    try (InputStream is = document.getInputStream()) {
      return PDDocument.load(is, memUsageSetting);
    } catch (TalsatraStorageException e) {
      // Wrapped as IOException so that a storage failure reaches the caller through the same path
      // as a PDF read failure.
      throw new IOException(e);
    }
  }

  /**
   * Chooses one of four metric keys from two facts. The error code selects the status-lookup
   * family (DOC_EXTRACT_NO_LOOKUP_PERMISSIONS) or the result family (any other code). The deleted
   * flag selects docDeleted or invalidPermissions.
   */
  private void logErrorMetric(boolean isDocumentDeleted, ErrorCode code) {
    boolean isStatusLookup = ErrorCode.DOC_EXTRACT_NO_LOOKUP_PERMISSIONS.equals(code);

    String metricToLog;
    if (isDocumentDeleted) {
      metricToLog = isStatusLookup ? "documentExtraction.execution.docExtractionStatus.exception.docDeleted"
          : "documentExtraction.execution.docExtractionResult.exception.docDeleted";
    } else {
      metricToLog = isStatusLookup ? "documentExtraction.execution.docExtractionStatus.exception.invalidPermissions"
          : "documentExtraction.execution.docExtractionResult.exception.invalidPermissions";
    }

    ProductMetricsAggregatedDataCollector.recordData(metricToLog);
  }

}
