/*
 * Runs extraction jobs through the ML service and checks what reaches the job results: pairs,
 * checkboxes, lines, tokens and tables of a ruled invoice, and a learned snippet filling a field
 * on another document. It also covers the region functions behind the admin console, the debug
 * start function, enhanced OCR redirecting the request, and the ML interpreter's reading of
 * orientations, boxes and header rows. Raw answers stored as documents are read back through the
 * page helper at the end. Settings changed by a test are restored in finally.
 */
package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.ML_URL;
import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.extractWithMl;
import static com.talsatra.documentunderstanding.TestProgram.eval;
import static com.talsatra.documentunderstanding.TestProgram.host;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsatra.documentunderstanding.adminconsole.awstextract.CurrentRegionSupportedFunction;
import com.talsatra.documentunderstanding.adminconsole.awstextract.EnhancedOcrSupportServiceImpl;
import com.talsatra.documentunderstanding.adminconsole.awstextract.TextractRegionsMetadataRequestor;
import com.talsatra.documentunderstanding.adminconsole.client.AdminConsoleHttpClient;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceDownloader;
import com.talsatra.documentunderstanding.client.service.kvp.TalsatraMlServiceInterpreter;
import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.populate.InterpretedOrientation;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.talsatra.examplehost.HostSettings;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The ML extraction service's jobs, against the stand-in server of the test settings' kvp.serviceUrl. */
class MlServiceExtractionTest {
  /**
   * Debug toggle for debugStartTalsatraML; this class turns it on only inside that test and sets
   * it back to "false" afterwards.
   */
  private static final String DEBUG = "docExtract.debugFunctions.enabled";

  @Test
  void aNonFillablePdfIsExtractedThroughTheMlServiceUntilComplete() throws Exception {
    // A two-row ruled table below two text lines; the first row is expected to come back as the
    // header row.
    long job = extractWithMl(TestProgram.ruledTable(new String[][] {{"Item", "Qty", "Price"}, {"Stapler", "2", "12.50"}},
        "Invoice Number: INV-4711", "[x] Paid"));
    JsonObject context = JsonParser.parseString(host().execute("ocrJobContext " + job + " 2003 0 false")).getAsJsonObject();
    assertEquals("TALSATRA_ML", context.get("vendor").getAsString());
    JsonObject page = JsonParser.parseString(context.get("externalResults").getAsString()).getAsJsonObject()
        .getAsJsonObject("pages").getAsJsonObject("1");
    JsonObject pair = page.getAsJsonArray("keyValuePairs").get(0).getAsJsonObject();
    assertEquals("Invoice Number=INV-4711", pair.get("keyText").getAsString() + "=" + pair.get("valueText").getAsString());
    JsonObject checkbox = page.getAsJsonArray("checkboxes").get(0).getAsJsonObject();
    assertEquals("Paid=true", checkbox.get("checkboxLabel").getAsString() + "=" + checkbox.get("checkboxValue").getAsBoolean());
    List<String> lines = new ArrayList<>();
    page.getAsJsonArray("lines").forEach(line -> lines.add(line.getAsJsonObject().get("lineText").getAsString()));
    // The two text lines come before the table rows, each row read as one line with its cells
    // joined by spaces.
    assertEquals(List.of("Invoice Number: INV-4711", "[x] Paid", "Item Qty Price", "Stapler 2 12.50"), lines);
    // Eleven tokens: three from the invoice line, two from the checkbox line, and three from each
    // table row.
    assertEquals(11, page.getAsJsonArray("tokens").size());
    JsonObject table = page.getAsJsonArray("tables").get(0).getAsJsonObject();
    assertTrue(table.getAsJsonArray("rows").get(0).getAsJsonObject().get("isHeaderRow").getAsBoolean());
    assertEquals("12.50", table.getAsJsonArray("rows").get(1).getAsJsonObject().getAsJsonArray("cells").get(2)
        .getAsJsonObject().get("text").getAsString());
  }

  @Test
  void aLearnedSnippetFillsTheFieldFromTheSameAreaOfAnotherDocumentOnlyWhenItIsStructured() throws Exception {
    // A snippet entry records a page-1 box for invoiceDate with an empty reconciled key; both
    // other list arguments are empty, and the call answers "{}".
    assertEquals("{}", host().execute("docExtraction.storeReconciliations {\"@type\":\"ReconciledPositionalEntry?list\"} "
        + "[{\"@type\":\"ReconciledPositionalEntry\",\"cdtQName\":\"{urn:example:invoice}Invoice\",\"cdtFieldName\":\"invoiceDate\","
        + "\"reconciledKey\":\"\",\"mappingType\":\"SELECTED_FROM_DOCUMENT\",\"keyType\":\"snippet\",\"keyPage\":1,\"annotationData\":"
        + "[{\"@type\":\"ReconcileAnnotation\",\"topLeft\":{\"xValue\":0.2,\"yValue\":0.105},\"bottomRight\":{\"xValue\":0.32,\"yValue\":0.122}}]}] "
        + "{\"@type\":\"ReconciledTableMappedEntry?list\"}"));
    // The date is placed on the page so that it falls inside the stored box.
    long job = extractWithMl(TestProgram.text(1, "Date of issue 2026-01-15", "Invoice Number: INV-5"));
    String structured = null;
    // Polls for up to 50 rounds of 200 ms, about ten seconds, until the call with the trailing
    // true returns a non-null invoiceDate.
    for (int i = 0; i < 50 && structured == null; i++) {
      Thread.sleep(200);
      JsonElement date = JsonParser.parseString(host().execute("docExtractionResult " + job + " 2003 0 true")).getAsJsonObject().get("invoiceDate");
      structured = date.isJsonNull() ? null : date.getAsString();
    }
    assertEquals("2026-01-15", structured);
    // The same job asked without the trailing flag leaves invoiceDate null, so the snippet value
    // appears only in the first form of the call.
    assertTrue(JsonParser.parseString(host().execute("docExtractionResult " + job + " 2003")).getAsJsonObject().get("invoiceDate").isJsonNull());
  }

  @Test
  void theSupportedRegionsAreNamedFromTheBundleOrKeepTheirCode() {
    // The function returns a dictionary holding the current region and the list of supported
    // regions.
    Dictionary metadata = (Dictionary) eval("textractRegionsMetadata").getValue();
    assertEquals("us-east-1", metadata.get("awsRegion").getValue());
    Map<Object, Object> labels = new LinkedHashMap<>();
    for (ImmutableDictionary region : (ImmutableDictionary[]) metadata.get("textractSupportedRegions").getValue()) {
      labels.put(region.get("value").getValue(), region.get("label").getValue());
    }
    // Regions with a label in the bundle get that name, while il-central-1 has none and keeps its
    // code as its label.
    assertEquals(Map.of("us-east-1", "US East (N. Virginia)", "eu-west-1", "Europe (Ireland)", "il-central-1", "il-central-1"), labels);
  }

  @Test
  void theCurrentRegionIsSupportedWhenTheServiceListsItAndNotWhenItCannotBeReached() throws Exception {
    // Evaluated through the program's own function, which reads the URL that was configured before
    // this test changed it.
    assertEquals(Value.TRUE, eval("currentRegionSupported"));
    String mlUrl = HostSettings.get(ML_URL, null);
    HostSettings.set(ML_URL, TestProgram.closedPortUrl());
    try {
      // The program's requestor read the URL when it was made; this one is made from the program's parts now.
      CurrentRegionSupportedFunction unreachable = new CurrentRegionSupportedFunction(new EnhancedOcrSupportServiceImpl(
          new TextractRegionsMetadataRequestor(bean(AdminConsoleHttpClient.class), bean(DocumentExtractionTalsatraServiceConfiguration.class))));
      // Called directly with an empty argument array; when the service cannot be reached, the
      // answer is FALSE rather than an error.
      assertEquals(Value.FALSE, unreachable.eval(new EvalPath("currentRegionSupported"), new Value[0], new TalsatraScriptContext(Locale.US)));
    } finally {
      HostSettings.set(ML_URL, mlUrl);
    }
  }

  @Test
  void debugStartTalsatraMlStoresTheServicesAnswerWhileTheDebugToggleIsOn() throws Exception {
    long document = upload("scan.pdf", TestProgram.text(1, "Total: 5"));
    // The toggle is not set at this point, so the call throws "not enabled" before anything is
    // sent to the service.
    assertTrue(assertThrows(Exception.class, () -> host().execute("debugStartTalsatraML " + document)).getMessage().contains("not enabled"));
    HostSettings.set(DEBUG, "true");
    try {
      // The answer is a JSON array whose first element is the id of the stored raw answer.
      long raw = JsonParser.parseString(host().execute("debugStartTalsatraML " + document)).getAsJsonArray().get(0).getAsLong();
      assertEquals("Total: 5", page(raw).getAsJsonArray("lines").get(0).getAsJsonObject().get("text").getAsString());
    } finally {
      HostSettings.set(DEBUG, "false");
    }
  }

  @Test
  void withEnhancedOcrOnThePostedRequestRedirectsToTheEnhancedOcrRegion() throws Exception {
    HostSettings.set("documentExtraction.enhancedOcr.enabled", "true");
    HostSettings.set("admin.documentExtraction.enhanced_ocr_region", "eu-west-1");
    try {
      // predict returns something awaited with get(), and the answer is stored as a document.
      Document raw = bean(TalsatraMlServiceDownloader.class).predict(upload("scan.pdf", TestProgram.text(1, "Total: 5"))).get();
      JsonObject page = page(raw.getId());
      // The raw answer names the engine and region that did the OCR, and they must match the
      // region set above.
      assertEquals("textract in eu-west-1", page.get("ocr_processed_by").getAsString() + " in " + page.get("ocr_processed_in").getAsString());
    } finally {
      HostSettings.set("documentExtraction.enhancedOcr.enabled", "false");
      // The region is emptied and enhanced OCR switched off, so later tests send their requests
      // without the redirect.
      HostSettings.set("admin.documentExtraction.enhanced_ocr_region", "");
    }
  }

  @Test
  void theInterpreterReadsOrientationsBoxesFromCornersAndFromVerticesAndHeaderRows() throws Exception {
    // Page 2 has an orientation value outside the expected set and no content, so it tests the
    // fallback.
    String json = """
        {"pages": [{"page_width": 612, "page_height": 792, "orientation": "PAGE_LEFT",
          "tokens": [{"text": "Total", "confidence": 0.9,
            "bounding_box": {"top_left": {"x": 0.1, "y": 0.2}, "bottom_right": {"x": 0.3, "y": 0.25}}}],
          "tables": [{"confidence": 0.8, "annotation": {"vertices": [{"x": 0.1, "y": 0.5}, {"x": 0.9, "y": 0.5}, {"x": 0.9, "y": 0.7}]},
            "rows": [{"is_header_row": true, "cells": [{"row_index": 0, "column_index": 0, "row_span": 1, "column_span": 2,
                "text": "Item", "annotation": {"vertices": []}}]},
              {"is_header_row": false, "cells": []}]}]},
          {"page_width": 792, "page_height": 612, "orientation": "SIDEWAYS"}]}""";
    Document raw = bean(DocumentUnderstandingContentServiceAdapter.class).storeJsonAsDocument("ml-rules", json);
    Map<Integer, InterpretedPage> pages = bean(TalsatraMlServiceInterpreter.class).interpretDocuments(List.of(raw)).getPages();
    // Pages are keyed from 1 in the order of the JSON array.
    assertEquals(InterpretedOrientation.PAGE_LEFT, pages.get(1).getOrientation());
    // The unrecognized SIDEWAYS value becomes PAGE_UP.
    assertEquals(InterpretedOrientation.PAGE_UP, pages.get(2).getOrientation());
    // A box given by two corners is widened into four points in the order top left, top right,
    // bottom right, bottom left.
    assertEquals(List.of(new InterpretedPoint(0.1, 0.2), new InterpretedPoint(0.3, 0.2), new InterpretedPoint(0.3, 0.25),
        new InterpretedPoint(0.1, 0.25)), pages.get(1).getTokens().get(0).getAnnotation());
    InterpretedTable table = pages.get(1).getTables().get(0);
    // A box given as vertices is kept as given, here only three points.
    assertEquals(List.of(new InterpretedPoint(0.1, 0.5), new InterpretedPoint(0.9, 0.5), new InterpretedPoint(0.9, 0.7)), table.getAnnotation());
    assertEquals(List.of(true, false), List.of(table.getRows().get(0).isHeaderRow(), table.getRows().get(1).isHeaderRow()));
    assertEquals(2, table.getRows().get(0).getCells().get(0).getColumnSpan());
  }

  /** The first page of a raw answer of the ML service, stored as a document. */
  private static JsonObject page(long rawDocument) throws Exception {
    // The reader is closed by try-with-resources, which also closes the document stream.
    try (InputStreamReader in = new InputStreamReader(
        bean(DocumentUnderstandingContentServiceAdapter.class).getDocumentInputStream(rawDocument), StandardCharsets.UTF_8)) {
      JsonElement answer = JsonParser.parseReader(in);
      return answer.getAsJsonObject().getAsJsonArray("pages").get(0).getAsJsonObject();
    }
  }
}
