package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.eval;
import static com.talsatra.documentunderstanding.TestProgram.host;
import static com.talsatra.documentunderstanding.TestProgram.learnItemsTable;
import static com.talsatra.documentunderstanding.TestProgram.startExtraction;
import static com.talsatra.documentunderstanding.TestProgram.texts;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.portable.cdt.ConfigurationPropertyConstants;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.client.JobsBatch;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.v1.ProcessorType;
import com.talsatra.documentunderstanding.client.google.v1.processor.CoreProcessorIdResolverFactory;
import com.talsatra.documentunderstanding.client.google.v1.processor.ProcessorClientFactory;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.migrations.DocumentExtractionGoogleV1Migration;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.kafka.BatchMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.BatchQueueManager;
import com.talsatra.examplehost.HostSettings;

import java.security.KeyPairGenerator;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Extraction with the cloud Document AI vendors, against the cloud stand-in server (its Google part). */
class CloudExtractionTest {
  private static final String PROCESSOR_ID = "admin.documentExtraction.processor_id";
  private static final String DOCUMENT_AI_V1 = "documentExtraction.documentAiV1.enabled";

  /** The admin settings' Google configuration by stored key (project_id, private_key, ...), with changes. */
  private static Map<String, String> settings(String... changes) {
    Map<String, String> values = new HashMap<>(bean(DocumentExtractionConfiguration.class).getConfigurationValues());
    values.remove("processor_id");
    for (int i = 0; i < changes.length; i += 2) {
      values.put(changes[i], changes[i + 1]);
    }
    return values;
  }

  private static JsonObject property(String key, String value) {
    JsonObject property = new JsonObject();
    property.addProperty("@type", "ConfigurationProperty");
    property.addProperty("key", key);
    property.addProperty("value", value);
    return property;
  }

  private static JsonObject run(String command, Object argument) throws Exception {
    return JsonParser.parseString(host().execute(command + " " + argument)).getAsJsonObject();
  }

  private static JsonObject resolveProcessor(Map<String, String> values) throws Exception {
    JsonArray properties = new JsonArray();
    values.forEach((key, value) -> properties.add(property(key, value)));
    return run("document_understanding.google.v1.resolve_processor", properties);
  }

  private static JsonObject testConnection(Map<String, String> values) throws Exception {
    JsonObject credentials = new JsonObject();
    values.forEach((key, value) -> credentials.add(key, property(key, value)));
    return run("docExtractionTestConnection", credentials);
  }

  /** A private key that the token server does not know. */
  private static String unknownKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
  }

  private static byte[] invoice(String number) throws Exception {
    return TestProgram.ruledTable(new String[][] {{"Description", "Quantity", "Amount"}, {"Pens", "10", "4.00"}, {"Ink", "1", "30.00"}},
        "Invoice Number: " + number, "Vendor Name: Initech LLC", "[x] Paid");
  }

  /** Waits for the job to end: a batch is polled once its record is 30 s old, by the code's own rule. */
  private static String awaitEnd(long job) throws Exception {
    String status = "IN_PROGRESS";
    for (int i = 0; i < 240 && "IN_PROGRESS".equals(status); i++) {
      Thread.sleep(500);
      status = (String) eval("docExtractionStatus", Type.INTEGER.valueOf((int) job)).getValue();
    }
    return status;
  }

  @Test
  void eachCloudVendorReadsTheUploadedDocumentThroughItsBatchToCompletionWithItsTableAndCheckbox() throws Exception {
    // A table learned from another document, for the items of each job's record
    learnItemsTable();
    String processorId = resolveProcessor(settings()).get("processorId").getAsString();
    Map<Long, String> numbers = new LinkedHashMap<>();
    long beta2 = startExtraction(upload("a.pdf", invoice("INV-1")), Map.of());
    numbers.put(beta2, "INV-1");
    Map<String, String> withProcessor = Map.of("preferredVendor", "GOOGLE", "processorId", processorId);
    long v1 = startExtraction(upload("b.pdf", invoice("INV-2")), withProcessor);
    numbers.put(v1, "INV-2");
    HostSettings.set(DOCUMENT_AI_V1, "false");
    try {
      numbers.put(startExtraction(upload("c.pdf", invoice("INV-3")), withProcessor), "INV-3");
    } finally {
      HostSettings.set(DOCUMENT_AI_V1, "true");
    }
    List<String> vendors = List.of("GOOGLE", "GOOGLE_V1", "GOOGLE_V1BETA3");
    int i = 0;
    for (Map.Entry<Long, String> job : numbers.entrySet()) {
      assertEquals("COMPLETE", awaitEnd(job.getKey()));
      JsonObject context = run("ocrJobContext", job.getKey() + " 2003 0 false");
      assertEquals(vendors.get(i++), context.get("vendor").getAsString());
      JsonObject page = JsonParser.parseString(context.get("externalResults").getAsString()).getAsJsonObject()
          .getAsJsonObject("pages").getAsJsonObject("1");
      JsonObject pair = page.getAsJsonArray("keyValuePairs").get(0).getAsJsonObject();
      assertEquals("Invoice Number:", pair.get("keyText").getAsString());
      assertEquals(job.getValue(), pair.get("valueText").getAsString());
      assertEquals(6, page.getAsJsonArray("lines").size());
      JsonObject checkbox = page.getAsJsonArray("checkboxes").get(0).getAsJsonObject();
      assertEquals("Paid=true", checkbox.get("checkboxLabel").getAsString() + "=" + checkbox.get("checkboxValue").getAsBoolean());
      JsonObject table = page.getAsJsonArray("tables").get(0).getAsJsonObject();
      assertTrue(table.getAsJsonArray("rows").get(0).getAsJsonObject().get("isHeaderRow").getAsBoolean());
      assertEquals(List.of(List.of("Description", "Quantity", "Amount"), List.of("Pens", "10", "4.00"), List.of("Ink", "1", "30.00")),
          texts(table, "text"));
      assertEquals("[{\"@type\":\"{urn:example:invoice}LineItem\",\"description\":\"Pens\",\"quantity\":\"10\",\"amount\":\"4.00\"},"
          + "{\"@type\":\"{urn:example:invoice}LineItem\",\"description\":\"Ink\",\"quantity\":\"1\",\"amount\":\"30.00\"}]",
          run("docExtractionResult", job.getKey() + " 2003").getAsJsonArray("items").toString());
    }
  }

  @Test
  void theResolveProcessorReactionGivesAProcessorOrTheErrorOfARefusedToken() throws Exception {
    JsonObject resolved = resolveProcessor(settings());
    assertTrue(resolved.get("success").getAsBoolean());
    assertFalse(resolved.get("processorId").getAsString().isEmpty());
    assertEquals("{\"success\":false,\"error\":\"docUnderstanding.google.processorClient.resolve.errors.listException\"}",
        resolveProcessor(settings("private_key", unknownKey())).toString());
  }

  @Test
  void theStartUpMigrationSavesAResolvedProcessorOnce() throws Exception {
    DocumentExtractionGoogleV1Migration migration = bean(DocumentExtractionGoogleV1Migration.class);
    // The program's start ran it; when the stand-in could not be reached then, this runs it now
    migration.migrate();
    String saved = HostSettings.get(PROCESSOR_ID, "");
    assertEquals(saved, bean(CoreProcessorIdResolverFactory.class).create(GoogleConfiguration.from(settings())).resolveProcessorId(saved));
    HostSettings.set(PROCESSOR_ID, "");
    try {
      migration.migrate();
      assertEquals("", HostSettings.get(PROCESSOR_ID, null));
    } finally {
      HostSettings.set(PROCESSOR_ID, saved);
    }
  }

  @Test
  void theConnectionTestChecksTheCredentialsAndBothBuckets() throws Exception {
    assertEquals("{\"isSuccess\":true,\"error\":null}", testConnection(settings()).toString());
    JsonObject noBucket = testConnection(settings("destinationBucket", "no-such-bucket"));
    assertFalse(noBucket.get("isSuccess").getAsBoolean());
    assertEquals("The destination bucket cannot be used: The specified bucket does not exist.", noBucket.get("error").getAsString());
    JsonObject badKey = testConnection(settings("private_key", unknownKey()));
    assertFalse(badKey.get("isSuccess").getAsBoolean());
    assertTrue(badKey.get("error").getAsString().contains("could not obtain an access token"));
  }

  @Test
  void anEncryptedCredentialIsDecryptedForTheConnectionTest() throws Exception {
    String printed = host().execute("stringliteraltodocumentextractionencryptedvalue \"secret\"");
    DocumentExtractionEncryptionService encryption = bean(DocumentExtractionEncryptionService.class);
    assertEquals("secret", encryption.decrypt(new TypedValue(TalsatraTypeLong.ENCRYPTED_TEXT, JsonParser.parseString(printed).getAsJsonObject().get("value").getAsString())));

    Type recordType = Type.getType(ConfigurationPropertyConstants.QNAME);
    Map<String, Value> credentials = new HashMap<>();
    settings().forEach((key, text) -> {
      Dictionary fields = new Dictionary();
      fields.put("key", Type.STRING.valueOf(key));
      fields.put("value", "private_key".equals(key) ? eval("stringliteraltodocumentextractionencryptedvalue", Type.STRING.valueOf(text))
          : Type.STRING.valueOf(text));
      credentials.put(key, recordType.valueOf(recordType.convert(fields, Type.DICTIONARY)));
    });
    Value result = eval("docExtractionTestConnection", Type.MAP.valueOf(ImmutableDictionary.of(credentials)));
    assertEquals(Value.TRUE, ((ImmutableDictionary) result.getValue()).get("isSuccess"));
  }

  @Test
  void theVendorFollowsTheProcessorIdAndTheDocumentAiV1Toggle() {
    DocumentUnderstandingServiceImpl service = (DocumentUnderstandingServiceImpl) bean(DocumentUnderstandingService.class);
    Map<String, String> withProcessor = Map.of("preferredVendor", "GOOGLE", "processorId", "p1");
    assertEquals(Vendor.GOOGLE, service.designateVendor(Map.of("preferredVendor", "GOOGLE")));
    assertEquals(Vendor.GOOGLE_V1, service.designateVendor(withProcessor));
    HostSettings.set(DOCUMENT_AI_V1, "false");
    try {
      assertEquals(Vendor.GOOGLE_V1BETA3, service.designateVendor(withProcessor));
    } finally {
      HostSettings.set(DOCUMENT_AI_V1, "true");
    }
  }

  @Test
  void aBatchIsPolledUntilItOutlivesTheVendorTimeLimitThenItsJobsFail() throws Exception {
    DocumentUnderstandingClient client = bean(DocumentUnderstandingClientProvider.class).get(Vendor.GOOGLE);
    DocExtractJobService jobs = bean(DocExtractJobService.class);
    DocExtractJob job = jobs.create(client.upload(bean(DocumentUnderstandingContentServiceAdapter.class)
        .getDocument(upload("late.pdf", invoice("INV-4")))).getResultObject());
    // The operation runs for cloud.google.operationSeconds; the batch was made two hours ago
    String operationId = ((GoogleBatch) client.startBatch(new JobsBatch(List.of(job))).getResultObject()).getGoogleJobId();
    GoogleBatch batch = (GoogleBatch) jobs.createBatch(GoogleBatch.builder().setGoogleJobId(operationId).setDone(false)
        .setCreateTime(new Timestamp(System.currentTimeMillis() - 2 * 3600_000)).build());
    jobs.updateDocExtractJobsWithGoogleBatch(List.of(job.getId()), batch.getId());
    BatchMessageToken token = new BatchMessageToken(batch.getId(), Vendor.GOOGLE, operationId, null);
    BatchQueueManager batches = bean(BatchQueueManager.class);
    // The create time is read only after ceil(3600 s / 30 s) = 120 polls
    for (int poll = 0; poll < 120; poll++) {
      token.incrementRetryCount();
    }
    assertEquals(0, batches.processMessages(List.of(token)));
    token.incrementRetryCount();
    assertEquals(1, batches.processMessages(List.of(token)));
    assertEquals(OcrOperationStatus.ERROR, jobs.get(job.getId()).getJobStatus());
  }

  @Test
  void rateLimitsTimeoutsAndServerErrorsAreRetriedOtherErrorsAreNot() {
    for (int code : new int[] {408, 429, 500, 502, 503, 504}) {
      assertTrue(GoogleRetryableStatusCodes.isRetryableStatusCode(code), "retry " + code);
    }
    for (int code : new int[] {200, 400, 401, 403, 404}) {
      assertFalse(GoogleRetryableStatusCodes.isRetryableStatusCode(code), "no retry " + code);
    }
  }

  @Test
  void theResolverPrefersTheGivenProcessorThenTheFirstEnabledFormParserThenCreatesOne() throws Exception {
    GoogleConfiguration project = GoogleConfiguration.from(settings("project_id", "order-" + UUID.randomUUID()));
    var resolver = bean(CoreProcessorIdResolverFactory.class).create(project);
    String created = resolver.resolveProcessorId(null);
    assertEquals(created, resolver.resolveProcessorId("unknown"));
    String second = bean(ProcessorClientFactory.class).create(project).createProcessor(ProcessorType.FORM_PARSER_PROCESSOR, "second");
    assertEquals(second, resolver.resolveProcessorId(second));
    assertEquals(created, resolver.resolveProcessorId(null));
  }
}
