// Stand-in for what Document AI's form parser writes for a PDF: the Document JSON (text; per page its
// dimension and image, lines and tokens anchored in the text with normalized bounding polygons, "Label: value"
// and "[x] Label" / "[ ] Label" lines as form fields, and the tables that the ML service stand-in finds),
// computed from the PDF's text with PDFBox and tabula-java.
package com.talsatra.examplehost.cloud;

import com.google.gson.Gson;
import com.talsatra.examplehost.cloud.MlPageReader.FoundCell;
import com.talsatra.examplehost.cloud.MlPageReader.FoundTable;
import com.talsatra.examplehost.cloud.PdfLines.Box;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import technology.tabula.ObjectExtractor;
import technology.tabula.Rectangle;

final class DocumentAiOutput {
  /** The resolution at which pages are rendered; page dimensions are given in these pixels. */
  private static final int DPI = 200;
  private static final Gson GSON = new Gson();

  private DocumentAiOutput() {
  }

  /** One shard of the output: its first and last page (from 1) and its Document JSON. */
  record Shard(int firstPage, int lastPage, String json) {
  }

  /** The shards of at most pagesPerShard pages each (all pages in one when 0). */
  static List<Shard> shards(byte[] pdf, int pagesPerShard) throws IOException {
    try (PDDocument pdfDocument = PDDocument.load(pdf); ObjectExtractor tabula = new ObjectExtractor(pdfDocument)) {
      PdfLines reader = new PdfLines();
      int pages = pdfDocument.getNumberOfPages();
      int size = pagesPerShard > 0 ? pagesPerShard : Math.max(1, pages);
      int count = Math.max(1, (pages + size - 1) / size);
      List<Shard> shards = new ArrayList<>();
      int textOffset = 0;
      for (int shard = 0; shard < count; shard++) {
        StringBuilder text = new StringBuilder();
        List<Page> shardPages = new ArrayList<>();
        for (int p = shard * size; p < Math.min(pages, (shard + 1) * size); p++) {
          shardPages.add(page(pdfDocument, p, reader.linesOf(pdfDocument, p + 1), tabula.extract(p + 1), text));
        }
        shards.add(new Shard(shard * size + 1, Math.min(pages, (shard + 1) * size),
            GSON.toJson(new Document("application/pdf", text.toString(), shardPages, new ShardInfo(shard, count, textOffset)))));
        textOffset += text.length();
      }
      return shards;
    }
  }

  /** Appends the page's lines to the text (words parted by a space, each line ending in a line break). */
  private static Page page(PDDocument pdfDocument, int index, List<List<Box>> lines, technology.tabula.Page tabulaPage,
                           StringBuilder text) throws IOException {
    int pageStart = text.length();
    List<Line> pageLines = new ArrayList<>();
    List<Token> tokens = new ArrayList<>();
    List<Field> fields = new ArrayList<>();
    for (List<Box> words : lines) {
      int lineStart = text.length();
      int[] starts = new int[words.size() + 1];
      for (int w = 0; w < words.size(); w++) {
        starts[w] = text.length();
        boolean last = w == words.size() - 1;
        text.append(words.get(w).text()).append(last ? "\n" : " ");
        tokens.add(new Token(layout(starts[w], text.length(), words.subList(w, w + 1)), last ? null : new Break("SPACE")));
      }
      starts[words.size()] = text.length();
      pageLines.add(new Line(layout(lineStart, text.length(), words)));
      // The form parser's checkbox: the box's words as the value, the rest of the line as the label
      int box = MlPageReader.checkboxWords(words);
      if (box > 0) {
        fields.add(new Field(layout(starts[box], text.length(), words.subList(box, words.size())),
            layout(lineStart, starts[box] - 1, words.subList(0, box)),
            MlPageReader.isTicked(words) ? "filled_checkbox" : "unfilled_checkbox"));
        continue;
      }
      // The form parser's key-value pair: the words up to the first one ending in a colon, and the rest of the line
      for (int w = 0; w < words.size() - 1; w++) {
        if (words.get(w).text().endsWith(":")) {
          fields.add(new Field(layout(lineStart, starts[w + 1] - 1, words.subList(0, w + 1)),
              layout(starts[w + 1], text.length(), words.subList(w + 1, words.size())), null));
          break;
        }
      }
    }
    BufferedImage image = new PDFRenderer(pdfDocument).renderImageWithDPI(index, DPI, ImageType.BINARY);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    Layout pageLayout = new Layout(anchor(pageStart, text.length()), 1.0, poly(0, 0, 1, 1), "PAGE_UP");
    List<Table> tables = new ArrayList<>();
    for (FoundTable found : MlPageReader.findTables(tabulaPage)) {
      List<Row> rows = new ArrayList<>();
      for (List<FoundCell> cells : found.rows()) {
        List<Cell> row = new ArrayList<>();
        for (FoundCell cell : cells) {
          row.add(new Cell(area(cell.box(), tabulaPage, tokens), cell.rowSpan(), cell.columnSpan()));
        }
        rows.add(new Row(row));
      }
      int headerRows = found.header() ? 1 : 0;
      tables.add(new Table(area(found.box(), tabulaPage, tokens), rows.subList(0, headerRows),
          rows.subList(headerRows, rows.size())));
    }
    return new Page(index + 1, new Dimension(image.getWidth(), image.getHeight(), "pixels"), pageLayout, pageLines, tokens, fields,
        tables, new Image(Base64.getEncoder().encodeToString(png.toByteArray()), "image/png", image.getWidth(), image.getHeight()));
  }

  /** The text from start to end, and the box around the words. */
  private static Layout layout(int start, int end, List<Box> words) {
    Box box = Box.of(words);
    return new Layout(anchor(start, end), 1.0, poly(box.left(), box.top(), box.right(), box.bottom()), "PAGE_UP");
  }

  /** An area of tabula's page (in its points): the text of the tokens whose middle lies in it, and its normalized box. */
  private static Layout area(Rectangle area, technology.tabula.Page tabulaPage, List<Token> tokens) {
    List<Segment> segments = new ArrayList<>();
    for (Token token : tokens) {
      List<Vertex> corners = token.layout().boundingPoly().normalizedVertices();
      if (area.contains((corners.get(0).x() + corners.get(2).x()) / 2 * tabulaPage.getWidth(),
          (corners.get(0).y() + corners.get(2).y()) / 2 * tabulaPage.getHeight())) {
        segments.addAll(token.layout().textAnchor().textSegments());
      }
    }
    return new Layout(new Anchor(segments), 1.0, poly(area.getLeft() / tabulaPage.getWidth(), area.getTop() / tabulaPage.getHeight(),
        area.getRight() / tabulaPage.getWidth(), area.getBottom() / tabulaPage.getHeight()), "PAGE_UP");
  }

  /** A normalized box by its top left, top right, bottom right and bottom left corners. */
  private static Poly poly(double left, double top, double right, double bottom) {
    return new Poly(List.of(new Vertex(left, top), new Vertex(right, top), new Vertex(right, bottom), new Vertex(left, bottom)));
  }

  private static Anchor anchor(int start, int end) {
    return new Anchor(List.of(new Segment(start, end)));
  }

  // The Document JSON's members, by Document AI's names
  private record Document(String mimeType, String text, List<Page> pages, ShardInfo shardInfo) {
  }

  private record ShardInfo(int shardIndex, int shardCount, int textOffset) {
  }

  private record Page(int pageNumber, Dimension dimension, Layout layout, List<Line> lines, List<Token> tokens,
                      List<Field> formFields, List<Table> tables, Image image) {
  }

  private record Dimension(double width, double height, String unit) {
  }

  private record Image(String content, String mimeType, int width, int height) {
  }

  private record Layout(Anchor textAnchor, double confidence, Poly boundingPoly, String orientation) {
  }

  private record Anchor(List<Segment> textSegments) {
  }

  private record Segment(int startIndex, int endIndex) {
  }

  private record Poly(List<Vertex> normalizedVertices) {
  }

  private record Vertex(double x, double y) {
  }

  private record Line(Layout layout) {
  }

  private record Token(Layout layout, Break detectedBreak) {
  }

  private record Break(String type) {
  }

  private record Field(Layout fieldName, Layout fieldValue, String valueType) {
  }

  private record Table(Layout layout, List<Row> headerRows, List<Row> bodyRows) {
  }

  private record Row(List<Cell> cells) {
  }

  private record Cell(Layout layout, int rowSpan, int colSpan) {
  }
}
