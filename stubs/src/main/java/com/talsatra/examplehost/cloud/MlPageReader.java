// Part of the ML extraction service stand-in: reads the pages of a posted PDF into the service's JSON, with
// PDFBox (words as tokens, text lines, "Label: value" lines as key-value pairs, "[x] label" / "[ ] label"
// lines as checkboxes) and tabula-java (tables). Boxes are fractions of the page as displayed, from its top left.
package com.talsatra.examplehost.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talsatra.examplehost.cloud.PdfLines.Box;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import technology.tabula.ObjectExtractor;
import technology.tabula.Rectangle;
import technology.tabula.RectangularTextContainer;
import technology.tabula.Table;
import technology.tabula.detectors.NurminenDetectionAlgorithm;
import technology.tabula.extractors.BasicExtractionAlgorithm;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

final class MlPageReader {
  private static final String[] ORIENTATIONS = {"PAGE_UP", "PAGE_RIGHT", "PAGE_DOWN", "PAGE_LEFT"};
  /** Text read from the PDF's own text layer is exact. */
  private static final double TEXT_LAYER_CONFIDENCE = 1.0;

  private MlPageReader() {
  }

  static JsonArray readPages(PDDocument pdf, String processedBy, String processedIn) throws IOException {
    PdfLines stripper = new PdfLines();
    JsonArray pages = new JsonArray();
    try (ObjectExtractor tabula = new ObjectExtractor(pdf)) {
      for (int number = 1; number <= pdf.getNumberOfPages(); number++) {
        PDPage page = pdf.getPage(number - 1);
        int quarterTurns = Math.floorMod(page.getRotation(), 360) / 90;
        PDRectangle size = page.getCropBox();
        boolean turned = quarterTurns % 2 == 1;
        JsonObject json = new JsonObject();
        json.addProperty("ocr_processed_by", processedBy);
        json.addProperty("ocr_processed_in", processedIn);
        json.addProperty("page_width", turned ? size.getHeight() : size.getWidth());
        json.addProperty("page_height", turned ? size.getWidth() : size.getHeight());
        json.addProperty("orientation", ORIENTATIONS[quarterTurns]);
        JsonArray tokens = new JsonArray();
        JsonArray lines = new JsonArray();
        JsonArray pairs = new JsonArray();
        JsonArray checkboxes = new JsonArray();
        for (List<Box> words : stripper.linesOf(pdf, number)) {
          words.forEach(word -> tokens.add(token(word, quarterTurns)));
          lines.add(token(Box.of(words), quarterTurns));
          addCheckboxOrPair(words, quarterTurns, checkboxes, pairs);
        }
        json.add("tokens", tokens);
        json.add("lines", lines);
        json.add("key_value_pairs", pairs);
        json.add("checkboxes", checkboxes);
        json.add("tables", tables(tabula.extract(number)));
        pages.add(json);
      }
    }
    return pages;
  }

  /** "[x] Paid" or "[ ] Paid" is a checkbox; otherwise "Label: value" (the first word ending in ':') a pair. */
  private static void addCheckboxOrPair(List<Box> words, int quarterTurns, JsonArray checkboxes, JsonArray pairs) {
    int box = checkboxWords(words);
    if (box > 0) {
      JsonObject checkbox = new JsonObject();
      checkbox.addProperty("label", Box.of(words.subList(box, words.size())).text());
      checkbox.addProperty("value", isTicked(words));
      checkbox.add("label_annotation", poly(Box.of(words.subList(box, words.size())), quarterTurns));
      checkbox.add("value_annotation", poly(Box.of(words.subList(0, box)), quarterTurns));
      checkbox.addProperty("confidence", TEXT_LAYER_CONFIDENCE);
      checkboxes.add(checkbox);
      return;
    }
    for (int k = 0; k < words.size() - 1; k++) {
      String word = words.get(k).text();
      if (word.endsWith(":") && word.length() > 1) {
        Box key = Box.of(words.subList(0, k + 1));
        Box label = new Box(key.text().substring(0, key.text().length() - 1), key.left(), key.top(), key.right(), key.bottom());
        JsonObject pair = new JsonObject();
        pair.add("key", token(label, quarterTurns));
        pair.add("value", token(Box.of(words.subList(k + 1, words.size())), quarterTurns));
        pair.addProperty("confidence", TEXT_LAYER_CONFIDENCE);
        pairs.add(pair);
        return;
      }
    }
  }

  /** How many of the line's first words draw a checkbox ("[x]", "[]" or "[ ]") before its label; 0 when it is none. */
  static int checkboxWords(List<Box> words) {
    String first = words.get(0).text();
    int box = first.equalsIgnoreCase("[x]") || first.equals("[]") ? 1
        : first.equals("[") && words.size() > 1 && words.get(1).text().equals("]") ? 2 : 0;
    return words.size() > box ? box : 0;
  }

  /** Whether the line's checkbox is ticked ("[x]"). */
  static boolean isTicked(List<Box> words) {
    return words.get(0).text().equalsIgnoreCase("[x]");
  }

  /** A table as found: its rows of cells, whether its first row is a header, and its box (in points of tabula's page). */
  record FoundTable(List<List<FoundCell>> rows, boolean header, Rectangle box) {
  }

  /** A cell as found: its column (from 0), the rows and columns that it spans, its text and its box. */
  record FoundCell(int column, int rowSpan, int columnSpan, String text, Rectangle box) {
  }

  /**
   * Ruled tables, else the tables that tabula detects, with at least two rows and two columns. The first row is a
   * header when all its cells hold text that is not a number.
   */
  static List<FoundTable> findTables(technology.tabula.Page page) {
    List<Table> found = new ArrayList<>(new SpreadsheetExtractionAlgorithm().extract(page));
    if (found.isEmpty()) {
      for (Rectangle area : new NurminenDetectionAlgorithm().detect(page)) {
        found.addAll(new BasicExtractionAlgorithm().extract(page.getArea(area)));
      }
    }
    List<FoundTable> tables = new ArrayList<>();
    for (Table table : found) {
      if (table.getRowCount() < 2 || table.getColCount() < 2) {
        continue;
      }
      boolean lattice = "lattice".equals(table.getExtractionMethod());
      TreeSet<Float> rowTops = new TreeSet<>();
      TreeSet<Float> columnLefts = new TreeSet<>();
      table.getRows().forEach(row -> row.stream().filter(cell -> cell.getWidth() > 0).forEach(cell -> {
        rowTops.add((float) Math.round(cell.getTop()));
        columnLefts.add((float) Math.round(cell.getLeft()));
      }));
      List<List<FoundCell>> rows = new ArrayList<>();
      boolean header = true;
      for (int r = 0; r < table.getRowCount(); r++) {
        List<FoundCell> cells = new ArrayList<>();
        for (int c = 0; c < table.getColCount(); c++) {
          RectangularTextContainer<?> cell = table.getCell(r, c);
          if (cell.getWidth() <= 0) {
            continue;
          }
          String text = cell.getText().replace('\r', ' ').trim();
          header &= r > 0 || !text.isEmpty() && !text.matches("[-+$]?[\\d.,]+%?");
          cells.add(new FoundCell(c,
              lattice ? rowTops.subSet((float) Math.round(cell.getTop()), (float) Math.round(cell.getBottom())).size() : 1,
              lattice ? columnLefts.subSet((float) Math.round(cell.getLeft()), (float) Math.round(cell.getRight())).size() : 1,
              text, cell));
        }
        rows.add(cells);
      }
      tables.add(new FoundTable(rows, header, table));
    }
    return tables;
  }

  private static JsonArray tables(technology.tabula.Page page) {
    JsonArray tables = new JsonArray();
    for (FoundTable table : findTables(page)) {
      JsonArray rows = new JsonArray();
      for (int r = 0; r < table.rows().size(); r++) {
        JsonArray cells = new JsonArray();
        for (FoundCell cell : table.rows().get(r)) {
          JsonObject json = new JsonObject();
          json.addProperty("row_index", r);
          json.addProperty("column_index", cell.column());
          json.addProperty("row_span", cell.rowSpan());
          json.addProperty("column_span", cell.columnSpan());
          json.addProperty("text", cell.text());
          json.add("annotation", poly(cell.box(), page));
          cells.add(json);
        }
        JsonObject row = new JsonObject();
        row.add("cells", cells);
        row.addProperty("is_header_row", r == 0 && table.header());
        rows.add(row);
      }
      JsonObject json = new JsonObject();
      json.add("rows", rows);
      json.addProperty("confidence", TEXT_LAYER_CONFIDENCE);
      json.add("annotation", poly(table.box(), page));
      tables.add(json);
    }
    return tables;
  }

  private static JsonObject token(Box box, int quarterTurns) {
    double[] corners = turn(box, quarterTurns);
    JsonObject boundingBox = new JsonObject();
    boundingBox.add("top_left", point(corners[0], corners[1]));
    boundingBox.add("bottom_right", point(corners[2], corners[3]));
    JsonObject token = new JsonObject();
    token.addProperty("text", box.text());
    token.addProperty("confidence", TEXT_LAYER_CONFIDENCE);
    token.add("bounding_box", boundingBox);
    return token;
  }

  private static JsonObject poly(Box box, int quarterTurns) {
    double[] c = turn(box, quarterTurns);
    return vertices(c[0], c[1], c[2], c[3]);
  }

  /** Tabula's boxes are in points of its page, from the top left. */
  private static JsonObject poly(Rectangle area, technology.tabula.Page page) {
    return vertices(area.getLeft() / page.getWidth(), area.getTop() / page.getHeight(),
        area.getRight() / page.getWidth(), area.getBottom() / page.getHeight());
  }

  /** The top left, top right, bottom right and bottom left corners. */
  private static JsonObject vertices(double left, double top, double right, double bottom) {
    JsonArray vertices = new JsonArray();
    vertices.add(point(left, top));
    vertices.add(point(right, top));
    vertices.add(point(right, bottom));
    vertices.add(point(left, bottom));
    JsonObject poly = new JsonObject();
    poly.add("vertices", vertices);
    return poly;
  }

  private static JsonObject point(double x, double y) {
    JsonObject point = new JsonObject();
    point.addProperty("x", x);
    point.addProperty("y", y);
    return point;
  }

  /** The box on the page as displayed (turned clockwise by the page's rotation): left, top, right, bottom. */
  private static double[] turn(Box box, int quarterTurns) {
    double[] a = turn(box.left(), box.top(), quarterTurns);
    double[] b = turn(box.right(), box.bottom(), quarterTurns);
    return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
  }

  private static double[] turn(double x, double y, int quarterTurns) {
    switch (quarterTurns) {
      case 1:
        return new double[] {1 - y, x};
      case 2:
        return new double[] {1 - x, 1 - y};
      case 3:
        return new double[] {y, 1 - x};
      default:
        return new double[] {x, y};
    }
  }
}
