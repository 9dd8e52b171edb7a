/*
 * Converts the parsed KVP service response into InterpretedPage objects, one per visited Page.
 * visit(Page) resets the per-page lists, passes this visitor to each key-value pair, checkbox,
 * token, line and table, then builds a page from whatever those visits appended. Tables go one
 * level deeper: visit(Table) starts a fresh row list before its rows are accepted, and
 * visit(TableRow) starts a fresh cell list before its cells are accepted. Finished pages pile up
 * in interpretedPages, which the caller reads once traversal ends, and each page may also record
 * one OCR usage metric.
 */
package com.talsatra.documentunderstanding.client.service.kvp.interpret;

import com.talsatra.documentunderstanding.client.service.kvp.metrics.TalsatraOcrVendorName;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.BoundingBox;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.BoundingPoly;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Checkbox;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.KeyValuePair;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Line;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Page;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Table;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.TableCell;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.TableRow;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Token;
import com.talsatra.documentunderstanding.populate.InterpretedCell;
import com.talsatra.documentunderstanding.populate.InterpretedCheckbox;
import com.talsatra.documentunderstanding.populate.InterpretedDocKeyValuePair;
import com.talsatra.documentunderstanding.populate.InterpretedLine;
import com.talsatra.documentunderstanding.populate.InterpretedOrientation;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedRow;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.talsatra.documentunderstanding.populate.InterpretedToken;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds mutable traversal state, so one instance should walk one response at a time, with pages
 * visited one after another.
 */
public class InterpretMlKvpVisitor implements MlKvpVisitor {
  /**
   * Grows by one entry per visit(Page) and is never cleared, so it holds every page seen by this
   * instance, in visit order.
   */
  private List<InterpretedPage> interpretedPages = new ArrayList<>();
  /**
   * These five lists are swapped for new ones at the start of each page, so after traversal they
   * hold only the last page's contents.
   */
  private List<InterpretedDocKeyValuePair> interpretedKvps = new ArrayList<>();
  private List<InterpretedCheckbox> interpretedCheckboxes = new ArrayList<>();
  private List<InterpretedToken> interpretedTokens = new ArrayList<>();
  private List<InterpretedLine> interpretedLines = new ArrayList<>();
  private List<InterpretedTable> interpretedTables = new ArrayList<>();
  /**
   * Stays null until visit(Table) runs, so visit(TableRow) assumes it is reached from within a
   * table.
   */
  private List<InterpretedRow> rowsInCurrentTable;
  /**
   * Stays null until visit(TableRow) runs, so visit(TableCell) assumes it is reached from within a
   * row.
   */
  private List<InterpretedCell> cellsInCurrentRow;

  @Override
  public void visit(Page page) {
    // Page-level values are read before any child is visited and used only when the page is built
    // and the metric is recorded.
    double pageWidth = page.getPageWidth();
    double pageHeight = page.getPageHeight();
    String orientation = page.getOrientation();
    TalsatraOcrVendorName processedBy = page.getOcrProcessedBy();
    String processedIn = page.getOcrProcessedIn();


    List<KeyValuePair> kvps = page.getKeyValuePairs();
    List<Checkbox> checkboxes = page.getCheckboxes();
    List<Token> tokens = page.getTokens();
    List<Line> lines = page.getLines();
    List<Table> tables = page.getTables();

    // start fresh interpreted lists for each page
    interpretedKvps = new ArrayList<>();
    interpretedCheckboxes = new ArrayList<>();
    interpretedTokens = new ArrayList<>();
    interpretedLines = new ArrayList<>();
    interpretedTables = new ArrayList<>();

    // A null list on the page is skipped and yields an empty list in the result; elements keep
    // their list order within each kind.
    if (kvps != null) {
      for (KeyValuePair kvp : kvps) {
        kvp.accept(this);
      }
    }

    if (checkboxes != null) {
      for (Checkbox checkbox : checkboxes) {
        checkbox.accept(this);
      }
    }

    if (tokens != null) {
      for (Token token : tokens) {
        token.accept(this);
      }
    }

    if (lines != null) {
      for (Line line : lines) {
        line.accept(this);
      }
    }

    if (tables != null) {
      for (Table table : tables) {
        table.accept(this);
      }
    }

    // PAGE_UP is passed as the fallback for getIfPresent, so the page always gets some orientation
    // value.
    interpretedPages.add(InterpretedPage.builder(pageWidth, pageHeight)
            .setOrientation(InterpretedOrientation.getIfPresent(orientation, InterpretedOrientation.PAGE_UP))
            .setKeyValuePairs(interpretedKvps)
            .setCheckboxes(interpretedCheckboxes)
            .setTokens(interpretedTokens)
            .setLines(interpretedLines)
            .setTables(interpretedTables)
            .build());

    // Both values are needed for the metric key, and the check also keeps a null vendor from
    // reaching the switch, which would throw.
    if (processedBy != null && processedIn != null) {
      recordOcrProductMetrics(processedBy, processedIn);
    }
  }

  @Override
  public void visit(KeyValuePair kvp) {
    Token key = kvp.getKey();
    Token value = kvp.getValue();
    double confidence = kvp.getConfidence();

    // The key and value coordinates come from bounding boxes rather than exact regions, so
    // exactAnnotation is set to false.
    interpretedKvps.add(new InterpretedDocKeyValuePair.InterpretedDocKeyValuePairBuilder()
            .setKeyText(key.getText())
            .setKeyAnnotation(key.getBoundingBox().toPoints())
            .setValueText(value.getText())
            .setValueAnnotation(value.getBoundingBox().toPoints())
            .setConfidence(confidence)
            .setExactAnnotation(false)
            .build());
  }

  @Override
  public void visit(Checkbox checkbox) {
    String label = checkbox.getLabel();
    boolean val = checkbox.getValue();
    BoundingPoly labelAnnotation = checkbox.getLabelAnnotation();
    BoundingPoly valueAnnotation = checkbox.getValueAnnotation();
    double confidence = checkbox.getConfidence();

    // Unlike tokens and lines, a checkbox's label and box positions come from BoundingPoly
    // annotations rather than a BoundingBox.
    interpretedCheckboxes.add(new InterpretedCheckbox(label, val, confidence, labelAnnotation.toPoints(), valueAnnotation.toPoints()));
  }

  @Override
  public void visit(Token token) {
    String text = token.getText();
    double confidence = token.getConfidence();
    BoundingBox boundingBox = token.getBoundingBox();
    interpretedTokens.add(new InterpretedToken(text, confidence, boundingBox.toPoints()));
  }

  @Override
  public void visit(Line line) {
    String text = line.getText();
    double confidence = line.getConfidence();
    BoundingBox boundingBox = line.getBoundingBox();

    interpretedLines.add(new InterpretedLine(text, confidence, boundingBox.toPoints()));
  }

  @Override
  public void visit(Table table) {
    // Reset per table so rows never leak from one table into the next; the finished list goes into
    // the InterpretedTable below.
    rowsInCurrentTable = new ArrayList<>();
    for (TableRow row : table.getRows()) {
      row.accept(this);
    }
    interpretedTables.add(new InterpretedTable(rowsInCurrentTable, table.getConfidence(), table.getAnnotation().toPoints()));
  }

  @Override
  public void visit(TableRow tableRow) {
    // Reset per row for the same reason, and the header flag is carried over unchanged into the
    // InterpretedRow.
    cellsInCurrentRow = new ArrayList<>();
    for (TableCell cell : tableRow.getCells()) {
      cell.accept(this);
    }
    rowsInCurrentTable.add(new InterpretedRow(cellsInCurrentRow, tableRow.isHeaderRow()));
  }

  @Override
  public void visit(TableCell tableCell) {
    // Row and column indexes and spans are copied as given, with no checking against the table's
    // size.
    cellsInCurrentRow.add(new InterpretedCell(
            tableCell.getRowIndex(),
            tableCell.getColumnIndex(),
            tableCell.getRowSpan(),
            tableCell.getColumnSpan(),
            tableCell.getText(),
            tableCell.getAnnotation().toPoints()));
  }

  /**
   * Records one page count per call under a vendor-specific key with processedIn inserted; for
   * example PDFPLUMBER with processedIn "x" records ...ocr.pdfPlumber.x.pageCount.
   */
  private void recordOcrProductMetrics(final TalsatraOcrVendorName processedBy, final String processedIn) {
    switch(processedBy) {
      case PDFPLUMBER:
        ProductMetricsAggregatedDataCollector.recordData(String.format("documentExtraction.execution.startDocExtraction.TALSATRA_ML.ocr.pdfPlumber.%s.pageCount", processedIn));
        break;
      case TEXTRACT:
        ProductMetricsAggregatedDataCollector.recordData(String.format("documentExtraction.execution.startDocExtraction.TALSATRA_ML.ocr.awsTextract.%s.pageCount", processedIn));
        break;
      case NATIVE_OCR:
        ProductMetricsAggregatedDataCollector.recordData(String.format("documentExtraction.execution.startDocExtraction.TALSATRA_ML.ocr.native.%s.pageCount", processedIn));
        break;
      // Any other vendor value records nothing, so its pages stay uncounted.
      default:
        break;
    }
  }

  /**
   * Returns the live list, not a copy, so later visits keep adding to what the caller already
   * holds.
   */
  public List<InterpretedPage> getInterpretedPages() {
    return interpretedPages;
  }

  /**
   * These test-only getters expose the current page's lists, which after traversal means only the
   * last page.
   */
  @VisibleForTesting
  List<InterpretedDocKeyValuePair> getInterpretedKvps() {
    return interpretedKvps;
  }

  @VisibleForTesting
  List<InterpretedCheckbox> getInterpretedCheckboxes() {
    return interpretedCheckboxes;
  }

  @VisibleForTesting
  List<InterpretedToken> getInterpretedTokens() {
    return interpretedTokens;
  }

  @VisibleForTesting
  List<InterpretedLine> getInterpretedLines() {
    return interpretedLines;
  }

  @VisibleForTesting
  List<InterpretedTable> getInterpretedTables() {
    return interpretedTables;
  }

}
