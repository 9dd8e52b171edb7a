/*
 * Answers whether a stored PDF has any page with detectable text, as an expression function that
 * takes one document ID. eval casts the ID to an integer, opens the content through the injected
 * adapter, loads it with PDFBox and asks PdfTextDetector about each page in turn until one reports
 * text. An IOException from opening or loading the file is logged, and the function returns false
 * instead of failing.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.pdf.PdfTextDetector;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serialization")
public class IsDocExtractionPdfSearchable extends Function {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(IsDocExtractionPdfSearchable.class);

  public static final String FN_NAME = "isDocExtractionPdfSearchable";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);


  /**
   * Transient, so it is not serialized with the function; only the constructor sets it.
   */
  private final transient DocumentUnderstandingContentServiceAdapter contentServiceAdapter;

  /* Do not obfuscate */
  private static final String DOCUMENT_ID = "documentId";
  /**
   * The single keyword matches the one argument that eval accepts; the constructor registers it
   * and getKeywords also returns it.
   */
  private static final String[] KEYWORDS = {
      DOCUMENT_ID
  };

  public IsDocExtractionPdfSearchable(DocumentUnderstandingContentServiceAdapter contentServiceAdapter) {
    this.contentServiceAdapter = contentServiceAdapter;
    setKeywords(KEYWORDS);
  }

  @SuppressWarnings("resource")
  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 1, 1); // Must have one argument
    // A null ID is rejected before the cast, so the content lookup never receives one.
    if (value[0].isNull()) {
      throw new ScriptException("Missing PDF document ID");
    }

    Integer documentId = Type.INTEGER.castStorage(value[0], context);
    // Stays false unless some page reports text, so a document with zero pages or a load failure
    // both return false.
    boolean isSearchable = false;
    // Try-with-resources closes the content stream on both normal exit and IOException.
    try (InputStream documentInputStream = this.contentServiceAdapter.getDocumentInputStream(documentId.longValue());
        PDDocument pdfDocument = PDDocument.load(documentInputStream)) {
      PdfTextDetector pdfTextDetector = new PdfTextDetector();
      // Need to compare loop condition to getNumberOfPages() + 1 because pdfbox pages are 1-indexed and not 0-indexed
      for (int pageNumber = 1; pageNumber < pdfDocument.getNumberOfPages() + 1; pageNumber++) {
        // Stops at the first page with text; for a 10-page file whose page 2 has text, only pages
        // 1 and 2 are examined.
        if (pdfTextDetector.isTextPresent(pdfDocument, pageNumber)) {
          isSearchable = true;
          break;
        }
      }
    } catch (IOException e) {
      LOG.error("Could not load PDF document", e);
    }

    return isSearchable ? Value.TRUE : Value.FALSE;
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }
}
