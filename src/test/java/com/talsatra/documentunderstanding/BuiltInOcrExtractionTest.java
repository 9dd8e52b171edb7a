package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.awaitStatus;
import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.eval;
import static com.talsatra.documentunderstanding.TestProgram.host;
import static com.talsatra.documentunderstanding.TestProgram.startExtraction;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsatra.documentunderstanding.exception.JobInProgressException;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;

import io.prometheus.client.CollectorRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class BuiltInOcrExtractionTest {
  private static final Map<String, String> BUILT_IN = Map.of("preferredVendor", "TALSATRA");

  private static long extractForm(String number, String vendor) throws Exception {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("Invoice Number", number);
    fields.put("Vendor Name", vendor);
    long job = startExtraction(upload("invoice.pdf", TestProgram.form(fields)), BUILT_IN);
    awaitStatus(job, OcrOperationStatus.COMPLETE);
    return job;
  }

  private static JsonObject json(String line) throws Exception {
    return JsonParser.parseString(host().execute(line)).getAsJsonObject();
  }

  @Test
  void aFillableFormIsReadByTheBuiltInOcrUntilItsJobIsComplete() throws Exception {
    long job = extractForm("INV-1001", "Acme Corp");
    DocExtractJob stored = bean(DocExtractJobService.class).get(job);
    assertEquals(Vendor.TALSATRA, stored.getVendor());
    assertTrue(stored.getInterpretedResultsDocId() != null);
  }

  @Test
  void theStatusOfAnUnknownExtractionIsInvalidId() {
    assertEquals("INVALID_ID", eval("docExtractionStatus", Type.INTEGER.valueOf(987654)).getValue());
  }

  @Test
  void theJobContextHoldsTheFilledFieldsAndTheRecordTypesInfo() throws Exception {
    long job = extractForm("INV-1001", "Acme Corp");
    JsonObject context = json("ocrJobContext " + job + " 2003 0 false");
    assertEquals("TALSATRA", context.get("vendor").getAsString());
    assertEquals("Invoice", context.getAsJsonObject("typeInfo").get("displayName").getAsString());
    assertTrue(context.has("mappings") && context.has("populatedCDT") && context.has("contentId"));
    JsonObject page = JsonParser.parseString(context.get("externalResults").getAsString()).getAsJsonObject()
        .getAsJsonObject("pages").getAsJsonObject("1");
    JsonObject pair = page.getAsJsonArray("keyValuePairs").get(0).getAsJsonObject();
    assertEquals("Invoice Number", pair.get("keyText").getAsString());
    assertEquals("INV-1001", pair.get("valueText").getAsString());
    assertTrue(page.getAsJsonArray("tokens").size() > 0);
    JsonObject checkbox = page.getAsJsonArray("checkboxes").get(0).getAsJsonObject();
    assertEquals("Paid", checkbox.get("checkboxLabel").getAsString());
    assertTrue(checkbox.get("checkboxValue").getAsBoolean());
  }

  @Test
  void learnedKeysFillTheRecordOfASecondDocumentOfTheForm() throws Exception {
    extractForm("INV-1001", "Acme Corp");
    assertEquals("{}", host().execute("docExtraction.storeReconciliations [{\"@type\":\"ReconciledPositionalEntry\","
        + "\"cdtQName\":\"{urn:example:invoice}Invoice\",\"cdtFieldName\":\"vendorName\",\"reconciledKey\":\"Vendor Name\","
        + "\"mappingType\":\"SELECTED_FROM_DOCUMENT\",\"keyType\":\"kvp\",\"keyPage\":1}] "
        + "{\"@type\":\"ReconciledPositionalEntry?list\"} {\"@type\":\"ReconciledTableMappedEntry?list\"}"));
    long second = extractForm("INV-2002", "Globex Ltd");
    String vendorName = null;
    for (int i = 0; i < 50 && vendorName == null; i++) {
      Thread.sleep(200);
      JsonObject record = json("docExtractionResult " + second + " 2003");
      vendorName = record.get("vendorName").isJsonNull() ? null : record.get("vendorName").getAsString();
    }
    assertEquals("Globex Ltd", vendorName);
  }

  @Test
  void theResultOfARunningExtractionIsTheInProgressError() throws Exception {
    DocExtractJob running = DocExtractJob.builder().setTalsatraDocId(upload("running.pdf", TestProgram.text(1, "Total: 5")))
        .setVendor(Vendor.TALSATRA).build();
    long job = bean(DocExtractJobService.class).create(running).getId();
    assertThrows(JobInProgressException.class,
        () -> eval("docExtractionResult", Type.INTEGER.valueOf((int) job), Type.INTEGER.valueOf(2003)));
  }

  @Test
  void onlyAPdfWithTextIsSearchable() throws Exception {
    long text = upload("text.pdf", TestProgram.text(1, "Invoice Number: INV-3000"));
    long image = upload("scan.pdf", TestProgram.image());
    assertEquals(Value.TRUE, eval("isDocExtractionPdfSearchable", Type.INTEGER.valueOf((int) text)));
    assertEquals(Value.FALSE, eval("isDocExtractionPdfSearchable", Type.INTEGER.valueOf((int) image)));
  }

  @Test
  void theLatestVersionAndTheTypeInfoOfARecordType() throws Exception {
    assertEquals(2003, eval("getLatestTypeId", Type.INTEGER.valueOf(2002)).getValue());
    JsonObject info = json("docExtraction_getTypeInfo 2003");
    assertEquals("id", info.getAsJsonArray("primaryKeyFields").get(0).getAsString());
    assertEquals("items", info.getAsJsonArray("fields").get(6).getAsJsonObject().get("name").getAsString());
  }

  @Test
  void theReconcileMetricsReactionsRecordTheirMetrics() throws Exception {
    List<String> metrics = new ArrayList<>();
    AppenderSkeleton appender = new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent event) {
        metrics.add(event.getRenderedMessage());
      }

      @Override
      public void close() {
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }
    };
    Logger.getLogger("metrics").addAppender(appender);
    try {
      assertEquals("{}", host().execute("docExtraction.recordReconcileMetrics \"TALSATRA\" [{\"name\":\"vendorName\","
          + "\"typeName\":\"string\"}] [{\"@type\":\"ReconciledPositionalEntry\",\"cdtFieldName\":\"vendorName\","
          + "\"mappingType\":\"SELECTED_FROM_DOCUMENT\"}] null null null false"));
    } finally {
      Logger.getLogger("metrics").removeAppender(appender);
    }
    assertTrue(metrics.stream().anyMatch(m -> m.startsWith(
        "documentExtraction.execution.reconcileDocExtraction.mapping.TALSATRA.string.selectedFromDocumentCount")));

    double before = reevalCount();
    assertEquals("{\"success\":true,\"result\":true}",
        host().execute("docextract_reconcile_metrics_reaction \"2026-12-18T10:00:00Z\" \"2026-12-18T10:00:05Z\""));
    assertEquals(before + 1, reevalCount());
  }

  private static double reevalCount() {
    return java.util.Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples()).stream()
        .flatMap(family -> family.samples.stream())
        .filter(sample -> sample.name.endsWith("reconcile_mapping_reeval_seconds_count"))
        .mapToDouble(sample -> sample.value).sum();
  }

}
