/*
 * One page of OCR output: the engine that produced it, the ocrProcessedIn string, the raw tokens
 * and lines, the key/value pairs, checkboxes and tables found on it, and the page size and
 * orientation. Every field is set once through the constructor. The getters return the stored
 * lists themselves, so a caller that modifies a returned list changes the page.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.talsatra.documentunderstanding.client.service.kvp.metrics.TalsatraOcrVendorName;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

public class Page {
  private final TalsatraOcrVendorName ocrProcessedBy;
  private final String ocrProcessedIn;

  private final List<Token> tokens;
  private final List<KeyValuePair> keyValuePairs;
  private final List<Checkbox> checkboxes;
  private final List<Line> lines;
  private final List<Table> tables;

  private final Double pageWidth;
  private final Double pageHeight;
  private final String orientation;


  @VisibleForTesting
  public Page(TalsatraOcrVendorName ocrProcessedBy, String ocrProcessedIn, List<Token> tokens, List<KeyValuePair> keyValuePairs, List<Checkbox> checkboxes, List<Line> lines, List<Table> tables, Double pageWidth, Double pageHeight, String orientation) {
    this.ocrProcessedBy = ocrProcessedBy;
    this.ocrProcessedIn = ocrProcessedIn;
    this.tokens = tokens;
    this.keyValuePairs = keyValuePairs;
    this.checkboxes = checkboxes;
    this.lines = lines;
    this.tables = tables;
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    this.orientation = orientation;
  }

  public TalsatraOcrVendorName getOcrProcessedBy() {
    return ocrProcessedBy;
  }

  public String getOcrProcessedIn() {
    return ocrProcessedIn;
  }

  public List<Token> getTokens() {
    return tokens;
  }

  public List<Line> getLines() {
    return lines;
  }

  public List<Table> getTables() {
    return tables;
  }

  public List<KeyValuePair> getKeyValuePairs() {
    return keyValuePairs;
  }

  public List<Checkbox> getCheckboxes() {
    return checkboxes;
  }

  public Double getPageWidth() {
    return pageWidth;
  }

  public Double getPageHeight() {
    return pageHeight;
  }

  public String getOrientation() {
    return orientation;
  }

  /**
   * Only hands the page itself to the visitor and does not walk its tokens, pairs, checkboxes,
   * lines or tables. Page is not an MlKvpElement, so any descent into its children is up to the
   * visitor.
   */
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }
}
