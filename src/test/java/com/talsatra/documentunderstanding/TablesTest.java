/*
 * Exercises table handling through host command lines and the beans of the shared test program. It
 * reads a table annotation from a finished ML job or from drawn JSON, reads the drawn area of an
 * image-only page from its OCR lines, and applies learned table mappings. The tests that learn a
 * mapping store it with docExtraction.storeReconciliations and then poll up to 50 times, 200 ms
 * apart, until the results are non-empty. Private helpers build TableData fixtures and parse the
 * host's answers as JSON objects.
 */
package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.extractWithMl;
import static com.talsatra.documentunderstanding.TestProgram.host;
import static com.talsatra.documentunderstanding.TestProgram.learnItemsTable;
import static com.talsatra.documentunderstanding.TestProgram.texts;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.populate.AnnotationType;
import com.talsatra.documentunderstanding.populate.CustomDatatypeListMapper;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.TableData;
import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDataTypeFactory;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsPredictionService;
import com.talsatra.examplehost.HostSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Table annotations, tabula extraction and table learning, with tables that the ML service stand-in finds. */
class TablesTest {
  /**
   * An empty ReconciledPositionalEntry list; its leading space makes it a separate argument when
   * it is concatenated into a host command line.
   */
  private static final String NO_ENTRIES = " {\"@type\":\"ReconciledPositionalEntry?list\"}";

  @Test
  void theAnnotationOfATableIsReadFromTheJobsResultsAndAMissingOneIsAnError() throws Exception {
    // A two-row ruled table; the helper returns the job id only after the ML extraction is
    // complete.
    long job = extractWithMl(TestProgram.ruledTable(new String[][] {{"Item", "Qty"}, {"Stapler", "2"}}));
    // externalResults is turned back into JSON text with toString so that it can be spliced into
    // the next command line.
    String results = json("ocrJobContext " + job + " 2003 0 false").get("externalResults").toString();
    // Page 1 and table 0: pages count from 1 and tables from 0, as the two error cases below show.
    JsonObject annotation = json("getTableAnnotation " + results + " 1 0");
    assertEquals(List.of(List.of("Item", "Qty"), List.of("Stapler", "2")), texts(annotation, "value"));
    // A page beyond the document gives this exact message, while a table index past the page's
    // tables gives a message that contains No table 1.
    assertEquals("No page 2 exists", assertThrows(Exception.class, () -> host().execute("getTableAnnotation " + results + " 2 0")).getMessage());
    assertTrue(assertThrows(Exception.class, () -> host().execute("getTableAnnotation " + results + " 1 1")).getMessage().contains("No table 1"));
  }

  @Test
  void theAnnotationOfADrawnTableIsReadFromItsJson() throws Exception {
    // The empty cell text must come back as an empty string rather than be dropped.
    String drawn = "{\"rows\":[{\"cells\":[{\"text\":\"Item\"},{\"text\":\"Qty\"}]},{\"cells\":[{\"text\":\"Pen\"},{\"text\":\"\"}]}]}";
    // JsonPrimitive quotes and escapes the JSON so that it travels as one string argument.
    JsonObject annotation = json("getCustomTableAnnotation " + new JsonPrimitive(drawn));
    assertEquals(List.of(List.of("Item", "Qty"), List.of("Pen", "")), texts(annotation, "value"));
  }

  @Test
  void tabulaReadsTheTableInTheDrawnAreaOfAnImageOnlyPageFromItsOcrLines() throws Exception {
    long document = upload("scan.pdf", TestProgram.image());
    // Coordinates are fractions of the page; both lines, at y 0.10 to 0.12 and 0.13 to 0.15, fall
    // inside the drawn area below (y 0.08 to 0.2), and the runs of spaces in each lineText
    // separate its two columns.
    String ocr = """
        {"pages": {"1": {"pageWidth": 612, "pageHeight": 792, "lines": [
          {"lineText": "Item      Qty", "annotation": [{"x": 0.1, "y": 0.10}, {"x": 0.5, "y": 0.10}, {"x": 0.5, "y": 0.12}, {"x": 0.1, "y": 0.12}]},
          {"lineText": "Pen       2  ", "annotation": [{"x": 0.1, "y": 0.13}, {"x": 0.5, "y": 0.13}, {"x": 0.5, "y": 0.15}, {"x": 0.1, "y": 0.15}]}]}}}""";
    // The arguments are the OCR JSON as one string, the document id, page 1, and the drawn area as
    // a ReconcileAnnotation with corners given in page fractions.
    JsonObject result = json("getTabulaReconcileTableAnnotations " + new JsonPrimitive(ocr) + " " + document + " 1 "
        + "{\"@type\":\"ReconcileAnnotation\",\"topLeft\":{\"xValue\":0.05,\"yValue\":0.08},\"bottomRight\":{\"xValue\":0.6,\"yValue\":0.2}}");
    assertEquals(1, result.get("page").getAsInt());
    // customTableData is itself a JSON string, so it is parsed a second time; its cells keep their
    // text under text instead of value.
    JsonObject table = JsonParser.parseString(result.get("customTableData").getAsString()).getAsJsonObject();
    assertEquals(List.of(List.of("Item", "Qty"), List.of("Pen", "2")), texts(table, "text"));
  }

  @Test
  void aLearnedTableFillsTheListOfRecordsOfAnotherDocumentWithItsHeader() throws Exception {
    // Storing the learned table answers an empty JSON object.
    assertEquals("{}", learnItemsTable());
    long job = extractWithMl(TestProgram.ruledTable(new String[][] {{"Description", "Quantity", "Amount"}, {"Pens", "10", "4.00"}, {"Ink", "1", "30.00"}}));
    JsonArray items = new JsonArray();
    // The job's result may have no items at first, so the loop polls about 10 s at most before the
    // assertion below.
    for (int i = 0; i < 50 && items.isEmpty(); i++) {
      Thread.sleep(200);
      items = json("docExtractionResult " + job + " 2003").getAsJsonArray("items");
    }
    // The header row gives no record; each data row becomes one LineItem whose fields come from
    // the mapped columns.
    assertEquals("[{\"@type\":\"{urn:example:invoice}LineItem\",\"description\":\"Pens\",\"quantity\":\"10\",\"amount\":\"4.00\"},"
        + "{\"@type\":\"{urn:example:invoice}LineItem\",\"description\":\"Ink\",\"quantity\":\"1\",\"amount\":\"30.00\"}]", items.toString());
  }

  @Test
  void theLearnedHeaderIsFoundBelowATitleRowAndTheTableContinuesOnlyOnPagesWithTheSameHeader() throws Exception {
    // The learned signature Article, Units, Price maps only two of its columns, and Price fills no
    // field.
    host().execute("docExtraction.storeReconciliations" + NO_ENTRIES + NO_ENTRIES
        + " [{\"@type\":\"ReconciledTableMappedEntry\",\"parentCdtQName\":\"{urn:example:invoice}Invoice\",\"parentCdtFieldName\":\"items\","
        + "\"tableSignature\":[\"Article\",\"Units\",\"Price\"],\"pageNumber\":1,\"tableIndex\":0,\"childCdtQName\":\"LineItem\","
        + "\"columnNameToFieldMappings\":{\"Article\":\"description\",\"Units\":\"quantity\"}}]");
    // Page 1 has a title row above the header, page 2 repeats the header, and page 3 starts with a
    // different row.
    List<KeyData> tables = List.of(
        table(1, 0.1, List.of("Order", "", ""), List.of("Article", "Units", "Price"), List.of("Pen", "2", "4.00")),
        table(2, 0.1, List.of("Article", "Units", "Price"), List.of("Ink", "1", "9.00")),
        table(3, 0.1, List.of("Totals", "", ""), List.of("Net", "", "13.00")));
    CustomDatatype invoice = bean(CustomDataTypeFactory.class).createCustomDatatypeFromCdt(bean(ExtendedDataTypeProvider.class).getType(2003L));
    // Starts empty so that the polling loop runs at least once.
    Map<String, Collection<KeyData>> predictions = Map.of();
    for (int i = 0; i < 50 && predictions.isEmpty(); i++) {
      Thread.sleep(200);
      predictions = bean(DocumentUnderstandingTableEsPredictionService.class).getPredictions(invoice, null, tables, false);
    }
    // Trace: the header is found at row 1 of page 1. The rows are Order, the header, the Pen row,
    // and then page 2's Ink row without its repeated header, giving 4 rows from 2 selected tables.
    // Page 3 is left out because its first row is not the header.
    TableData items = (TableData) predictions.get("items").iterator().next();
    assertEquals(1, items.getTableHeaderIndex());
    assertEquals(Map.of("Article", "description", "Units", "quantity"), items.getColumnNameToFieldMapping());
    assertEquals(List.of("Ink", "1", "9.00"), items.getRows().get(3));
    assertEquals(4, items.getRows().size());
    assertEquals(2, items.getSelectedTables().size());
  }

  @Test
  void columnsFillFieldsByTheirMappedHeaderAndAnEmptyHeaderByItsPlaceholder() {
    // A LineItem type with three string fields, built by hand so that the mapper runs without the
    // host.
    CustomDatatype lineItem = new CustomDatatype("{urn:example:invoice}LineItem", List.of(new CustomField("description", CustomFieldType.STRING),
        new CustomField("quantity", CustomFieldType.STRING), new CustomField("amount", CustomFieldType.STRING)));
    // The header is row 0, and its blank middle header is mapped through the placeholder name
    // _EmptyHeaderName_1.
    TableData table = table(1, 0.1, List.of("Description", "", "Amount"), List.of("Cable", "1", "9.99"), List.of(" ", "", ""),
        List.of("Mouse", "", "25.00")).createTableDataWithHeaderIndexAndColumnMappings(0,
        Map.of("Description", "description", "_EmptyHeaderName_1", "quantity", "Amount", "amount"));
    // Each record's values are copied to a list in the order its map yields them, for comparison.
    List<List<Object>> rows = new CustomDatatypeListMapper().map(lineItem, table).stream()
        .map(row -> new ArrayList<>(row.values())).collect(Collectors.toList());
    // The all-blank row gives no record, and the empty quantity cell becomes null instead of an
    // empty string.
    assertEquals(List.of(List.of("Cable", "1", "9.99"), Arrays.asList("Mouse", null, "25.00")), rows);
  }

  /**
   * Builds a TABLE-typed TableData with the id table-<page> on the given page, with a box from x
   * left to left+0.7 and y 0.1 to 0.3; the rows are copied into a mutable ArrayList.
   */
  private static TableData table(int page, double left, List<String>... rows) {
    return new TableData("table-" + page, page, 0, 1.0, AnnotationType.TABLE,
        new AnnotationBoundingBox(new XYCoordinate(left, 0.1), new XYCoordinate(left + 0.7, 0.3)), new ArrayList<>(List.of(rows)));
  }

  /**
   * Runs one host command line and parses its answer; an answer that is not a JSON object makes
   * getAsJsonObject throw.
   */
  private static JsonObject json(String line) throws Exception {
    return JsonParser.parseString(host().execute(line)).getAsJsonObject();
  }

}
