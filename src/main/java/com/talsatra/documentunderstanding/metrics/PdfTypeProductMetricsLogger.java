/*
 * Logs a product metric naming the kind of PDF behind a doc extract job. It looks up the job's
 * document as admin and skips the job when the document is not a PDF. For a PDF, it hands the
 * inspector a lazy stream supplier to classify the file. A failed lookup is counted as UNKNOWN,
 * and either result is appended to a fixed metric key prefix.
 */
package com.talsatra.documentunderstanding.metrics;

import com.talsatra.documentunderstanding.common.DocExtractProductMetricsCollector;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.pdf.PdfInspector;
import com.talsatra.documentunderstanding.pdf.PdfType;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.security.auth.SecurityEscalator;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.InputStream;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfTypeProductMetricsLogger implements JobMetricsLogger {
  private static final Logger LOG = LoggerFactory.getLogger(PdfTypeProductMetricsLogger.class);
  public static final String PDF_FILE_TYPE_EXTENSION = "pdf";
  /**
   * The PdfType's string form is appended to this prefix to build the full metric key.
   */
  public static final String PDF_TYPE_METRIC_KEY = "documentExtraction.execution.startDocExtraction.documentType.pdf.";
  private final SecurityEscalator securityEscalator;
  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final DocExtractProductMetricsCollector docExtractProductMetricsCollector;
  private final PdfInspector pdfInspector;

  public PdfTypeProductMetricsLogger(final SecurityEscalator securityEscalator,
                                     final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                     final DocExtractProductMetricsCollector docExtractProductMetricsCollector,
                                     final PdfInspector pdfInspector) {

    this.securityEscalator = securityEscalator;
    this.contentServiceAdapter = contentServiceAdapter;
    this.docExtractProductMetricsCollector = docExtractProductMetricsCollector;
    this.pdfInspector = pdfInspector;
  }

  @Override
  public void log(final DocExtractJob docExtractJob) {

    final Long talsatraDocId = docExtractJob.getTalsatraDocId();

    // The supplier opens the content stream only if the inspector calls it, so non-PDF and missing
    // documents never trigger a content read. Read failures are logged and rethrown to the
    // inspector.
    final Supplier<InputStream> streamSupplier = () -> securityEscalator.runAsAdmin(() -> {
      try {
        return contentServiceAdapter.getDocumentInputStream(talsatraDocId);
      } catch (Exception e) {
        LOG.warn("Failed to report document metrics for document [{}]", talsatraDocId, e);
        throw e;
      }
    });

    // Any failure to load the document becomes null here, so it is recorded as UNKNOWN and does
    // not throw out of log.
    final Document document = securityEscalator.runAsAdmin(() -> {
      try {
        return contentServiceAdapter.getDocument(talsatraDocId);
      } catch (Exception e) {
        return null;
      }
    });

    final PdfType pdfType;

    if (document == null) {
      pdfType = PdfType.UNKNOWN;
    } else if (PDF_FILE_TYPE_EXTENSION.equalsIgnoreCase(document.getExtension())) {
      pdfType = pdfInspector.determinePdfType(streamSupplier);
    } else {
      // Only capture metrics for PDFs
      return;
    }
    docExtractProductMetricsCollector.log(PDF_TYPE_METRIC_KEY + pdfType);
  }
}
