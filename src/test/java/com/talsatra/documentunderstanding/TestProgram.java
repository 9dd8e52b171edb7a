/*
 * Gives the tests one lazily started ExampleHost, read from test-settings.properties, with
 * shortcuts to its beans, functions, uploads and command lines. The extraction helpers add a job
 * through DocumentUnderstandingService and poll the docExtractionStatus function until the job
 * reaches the wanted status. The PDF builders use PDFBox to make letter-size pages: a filled form
 * with a nested ticked checkbox, repeated lines of text, a ruled table under optional lines, and
 * an image-only page. Each builder saves its document to bytes before closing it. A port helper
 * gives a URL to a local port where nothing listens.
 */
package com.talsatra.documentunderstanding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.google.gson.JsonObject;
import com.talsatra.examplehost.ExampleHost;
import com.talsatra.examplehost.HostSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/** The program as the example host starts it, once for all tests, and the documents they use. */
final class TestProgram {
  /** The setting of the ML extraction service's URL. */
  static final String ML_URL = "conf.documentExtraction.service.talsatra.kvp.serviceUrl";
  /**
   * Created on first use by host() and then shared by every test in the JVM; nothing here closes
   * it.
   */
  private static ExampleHost host;

  private TestProgram() {
  }

  /**
   * synchronized so that tests running at the same time cannot start two hosts.
   */
  static synchronized ExampleHost host() {
    if (host == null) {
      host = new ExampleHost(Paths.get("src/test/resources/test-settings.properties"));
    }
    return host;
  }

  /**
   * Beans come from the host's application context, so any call starts the host first if needed.
   */
  static <T> T bean(Class<T> type) {
    return host().getContext().getBean(type);
  }

  /**
   * Evaluates a named function with typed arguments; the tests use it for getCompressedText and
   * docExtractionStatus.
   */
  static Value eval(String name, Value... args) {
    return host().evaluate(name, args);
  }

  static long upload(String name, byte[] content) throws Exception {
    // Each upload gets a new temporary folder, so two uploads with the same name do not overwrite
    // each other; the host answers with the document id.
    Path file = Files.createTempDirectory("doc").resolve(name);
    Files.write(file, content);
    return host().upload(file);
  }

  /**
   * Adds a job for an uploaded document with the given options and returns the job's id without
   * waiting for it.
   */
  static long startExtraction(long documentId, Map<String, String> options) {
    return bean(DocumentUnderstandingService.class).addJob(documentId, options);
  }

  /** Waits for the job's status text (as docExtractionStatus returns it) to become the given one. */
  static void awaitStatus(long jobId, OcrOperationStatus status) throws InterruptedException {
    // Starts as null so that the first check never matches and at least one status is read.
    String current = null;
    // Up to 300 polls 100 ms apart, about 30 s in all, stopping as soon as the status text
    // matches.
    for (int i = 0; i < 300 && !status.value().equals(current); i++) {
      Thread.sleep(100);
      // The job id is narrowed to int for the INTEGER argument; an id beyond the int range would
      // wrap.
      current = (String) eval("docExtractionStatus", Type.INTEGER.valueOf((int) jobId)).getValue();
    }
    // When the wait runs out, this fails and reports the last status that was read.
    assertEquals(status.value(), current);
  }

  /** Extracts the PDF with the ML extraction service (vendor TALSATRA, with the ML service allowed) to completion. */
  static long extractWithMl(byte[] pdf) throws Exception {
    // The ML service is allowed only while the job is added; the finally block turns the setting
    // off again even if adding fails, so later tests find it off.
    HostSettings.set("admin.documentExtraction.allow_talsatra_ml", "true");
    long job;
    try {
      job = startExtraction(upload("invoice.pdf", pdf), Map.of("preferredVendor", "TALSATRA"));
    } finally {
      HostSettings.set("admin.documentExtraction.allow_talsatra_ml", "false");
    }
    // Waits for COMPLETE only after the setting has been reset.
    awaitStatus(job, OcrOperationStatus.COMPLETE);
    return job;
  }

  /**
   * Stores a learned table for the items of an Invoice: a table headed Description, Quantity and Amount fills
   * the fields of those names of its LineItem records. Gives the host's answer.
   */
  static String learnItemsTable() throws Exception {
    // An empty positional entry list, passed for each of the two positional arguments so that the
    // command carries only the table entry.
    String none = " {\"@type\":\"ReconciledPositionalEntry?list\"}";
    return host().execute("docExtraction.storeReconciliations" + none + none
        + " [{\"@type\":\"ReconciledTableMappedEntry\",\"parentCdtQName\":\"{urn:example:invoice}Invoice\",\"parentCdtFieldName\":\"items\","
        + "\"tableSignature\":[\"Description\",\"Quantity\",\"Amount\"],\"pageNumber\":1,\"tableIndex\":0,\"childCdtQName\":\"LineItem\","
        + "\"columnNameToFieldMappings\":{\"Description\":\"description\",\"Quantity\":\"quantity\",\"Amount\":\"amount\"}}]");
  }

  /** The texts of the cells of each row of a table (in its field textField). */
  static List<List<String>> texts(JsonObject table, String textField) {
    List<List<String>> rows = new ArrayList<>();
    // Each row's cells array becomes a list of strings; a cell without textField gives a null
    // element and makes getAsString throw.
    table.getAsJsonArray("rows").forEach(row -> rows.add(row.getAsJsonObject().getAsJsonArray("cells").asList().stream()
        .map(cell -> cell.getAsJsonObject().get(textField).getAsString()).collect(Collectors.toList())));
    return rows;
  }

  /** The URL of a port of this machine where nothing listens. */
  static String closedPortUrl() throws IOException {
    // Port 0 lets the system pick a free port on the loopback address; once try-with-resources
    // closes the socket, nothing listens on that port until something else takes it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return "http://127.0.0.1:" + socket.getLocalPort();
    }
  }

  /** A one-page form whose text fields (label to value) are filled. */
  static byte[] form(Map<String, String> fields) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.LETTER);
      doc.addPage(page);
      PDAcroForm form = new PDAcroForm(doc);
      doc.getDocumentCatalog().setAcroForm(form);
      PDResources resources = new PDResources();
      // The default appearance /Helv 10 Tf below refers to this resource name, which lets the
      // fields draw their values.
      resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
      form.setDefaultResources(resources);
      // Labels are drawn from y 700 downward in 40-point steps, and the fields reuse the same y
      // values, so each field sits right of its label; for example, the second field is at y 660
      // with its box from 655 to 673.
      int y = 700;
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        // keySet here and entrySet below walk the same map in the same order, which keeps each
        // label on the row of its field.
        for (String label : fields.keySet()) {
          write(content, label + ":", 50, y);
          y -= 40;
        }
      }
      y = 700;
      for (Map.Entry<String, String> field : fields.entrySet()) {
        PDTextField textField = new PDTextField(form);
        textField.setPartialName(field.getKey());
        textField.setDefaultAppearance("/Helv 10 Tf 0 g");
        form.getFields().add(textField);
        // A new field has one widget, which has to be placed on the page and added to its
        // annotations for the field to show there.
        PDAnnotationWidget widget = textField.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(180, y - 5, 200, 18));
        widget.setPage(page);
        widget.setPrinted(true);
        page.getAnnotations().add(widget);
        // The value is set only after the default appearance and the widget exist, because setting
        // it builds the field's appearance from them.
        textField.setValue(field.getValue());
        y -= 40;
      }
      // A ticked checkbox nested under a parent field, so its full name is "Status.Paid"
      PDNonTerminalField status = new PDNonTerminalField(form);
      status.setPartialName("Status");
      PDCheckBox paid = new PDCheckBox(form);
      paid.setPartialName("Paid");
      status.setChildren(List.of(paid));
      paid.getCOSObject().setItem(COSName.PARENT, status);
      form.getFields().add(status);
      PDAnnotationWidget box = paid.getWidgets().get(0);
      // The checkbox goes under the last text field, one 40-point step lower.
      box.setRectangle(new PDRectangle(180, y - 5, 12, 12));
      box.setPage(page);
      page.getAnnotations().add(box);
      // Normal appearances for the Yes and Off states; check() takes the on state from these
      // appearances, so they have to be set before it is called.
      COSDictionary states = new COSDictionary();
      states.setItem("Yes", new PDAppearanceStream(doc));
      states.setItem(COSName.Off, new PDAppearanceStream(doc));
      PDAppearanceDictionary appearance = new PDAppearanceDictionary();
      appearance.getCOSObject().setItem(COSName.N, states);
      box.setAppearance(appearance);
      paid.check();
      return save(doc);
    }
  }

  /** A PDF with the given lines of text on each of its pages. */
  static byte[] text(int pages, String... lines) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      // Every page repeats the same lines, from y 700 downward in 20-point steps.
      for (int p = 0; p < pages; p++) {
        PDPage page = new PDPage(PDRectangle.LETTER);
        doc.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
          for (int i = 0; i < lines.length; i++) {
            write(content, lines[i], 50, 700 - 20 * i);
          }
        }
      }
      return save(doc);
    }
  }

  /** A page with the given lines of text, and below them a ruled table of the given rows. */
  static byte[] ruledTable(String[][] rows, String... lines) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.LETTER);
      doc.addPage(page);
      // The first row sets the column count, so the rows array must not be empty and no row may be
      // shorter than the first.
      int columns = rows[0].length;
      // The table's top is 10 points below where the next line of text would go; for example, with
      // no lines the top is 690 and a two-row table reaches down to 650.
      int top = 690 - 20 * lines.length;
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        for (int i = 0; i < lines.length; i++) {
          write(content, lines[i], 50, 700 - 20 * i);
        }
        for (int row = 0; row < rows.length; row++) {
          for (int column = 0; column < columns; column++) {
            // Cell text starts 5 points inside its 150-point column and 14 points below the row's
            // upper rule.
            write(content, rows[row][column], 55 + 150 * column, top - 14 - 20 * row);
          }
        }
        // Columns plus one vertical rules and rows plus one horizontal rules make a closed grid,
        // and the single stroke below draws them all.
        for (int column = 0; column <= columns; column++) {
          content.moveTo(50 + 150 * column, top);
          content.lineTo(50 + 150 * column, top - 20 * rows.length);
        }
        for (int row = 0; row <= rows.length; row++) {
          content.moveTo(50, top - 20 * row);
          content.lineTo(50 + 150 * columns, top - 20 * row);
        }
        content.stroke();
      }
      return save(doc);
    }
  }

  /** A PDF that holds only a picture of some text. */
  static byte[] image() throws IOException {
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.LETTER);
      doc.addPage(page);
      // A 200 by 100 white picture with black text, drawn at (50, 500) and scaled to 400 by 200
      // points; the page gets no text of its own.
      BufferedImage picture = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = picture.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, 200, 100);
      g.setColor(Color.BLACK);
      g.drawString("Scanned invoice", 20, 50);
      g.dispose();
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        content.drawImage(LosslessFactory.createFromImage(doc, picture), 50, 500, 400, 200);
      }
      return save(doc);
    }
  }

  /**
   * Each call makes its own text object in 11-point Helvetica at absolute page coordinates.
   */
  private static void write(PDPageContentStream content, String text, float x, float y) throws IOException {
    content.beginText();
    content.setFont(PDType1Font.HELVETICA, 11);
    content.newLineAtOffset(x, y);
    content.showText(text);
    content.endText();
  }

  /**
   * Saves while the document is still open; the callers close it afterwards through
   * try-with-resources.
   */
  private static byte[] save(PDDocument doc) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    doc.save(out);
    return out.toByteArray();
  }
}
