package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.host;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.fn.ref.Devariant;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.object.remote.Rs2ExecuteApiSupplier;
import com.appiancorp.rss.client.api.DefaultApi;
import com.appiancorp.rss.client.model.RemoteActivityClassParameter;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncRequestParameters;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.util.TypedValues;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.talsatra.documentunderstanding.cee.models.LegacyExtractionData;
import com.talsatra.documentunderstanding.interceptor.polling.CustomEntityExtractionPoller;
import com.talsatra.documentunderstanding.interceptor.polling.DocumentExtractionPollerFactory;
import com.talsatra.documentunderstanding.interceptor.polling.LegacyDocumentExtractionPoller;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.examplehost.HostSettings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class AiSkillExtractionTest {
  private static final String STRUCTURE = "{\"name\":\"Receipt\",\"fields\":[{\"name\":\"merchant\",\"type\":\"text\"}]}";
  private static final String ENTITIES = "[{\"pageNumber\":0,\"rawExtractedEntities\":[{\"entityName\":\"merchant\","
      + "\"metadata\":{\"value\":\"BLUE FINCH\",\"confidence\":0.93,\"annotation\":{\"x\":0.3,\"y\":0.1,\"width\":0.25,\"height\":0.02}}}]}]";

  private static long receipt() throws Exception {
    return upload("receipt.pdf", TestProgram.form(Map.of("Merchant", "Blue Finch Cafe")));
  }

  private static JsonObject json(String line) throws Exception {
    return JsonParser.parseString(host().execute(line)).getAsJsonObject();
  }

  private static DefaultApi remoteService() {
    return bean(Rs2ExecuteApiSupplier.class).getExecuteApi("ai_skill_document_extraction");
  }

  /** Polls the execution until it is no longer pending. */
  private static JsonObject awaitPoll(String executionId) throws Exception {
    JsonObject poll = json("pollAiSkill " + executionId);
    for (int i = 0; i < 100 && "PENDING".equals(poll.get("status").getAsString()); i++) {
      Thread.sleep(100);
      poll = json("pollAiSkill " + executionId);
    }
    return poll;
  }

  /** Exports the skill until its export holds the text (learned mappings reach the search server within seconds). */
  private static String awaitExport(String skill, String text) throws Exception {
    String export = "";
    for (int i = 0; i < 100 && !export.contains(text); i++) {
      Thread.sleep(100);
      export = host().execute("exportAiSkill {\"id\":\"" + skill + "\",\"ai_skill_type\":\"extraction\"}");
    }
    return export;
  }

  @Test
  void executingASkillOnADocumentStartsABuiltInJobAndPassesItsIdToTheRemoteService() throws Exception {
    long document = receipt();
    String execution = host().execute("executeAiSkill " + document + " {\"AiSkill\":\"receipts\"}");
    TypedValue extractionId = remoteService().getAsyncExecutionResults(execution).getResults().stream()
        .filter(v -> "ExtractionId".equals(v.getName())).findFirst().orElseThrow().getValue();
    DocExtractJob job = bean(DocExtractJobService.class).get((Long) extractionId.getValue());
    assertEquals(Vendor.TALSATRA, job.getVendor());
    assertEquals(document, job.getTalsatraDocId());
  }

  @Test
  void anExecutionNeedsAiSkillServicesAndExactlyOneFile() throws Exception {
    long document = receipt();
    for (String files : List.of("[" + document + "," + document + "]", "[]")) {
      assertTrue(assertThrows(IllegalStateException.class, () -> host().execute("executeAiSkill " + files + " {}"))
          .getMessage().startsWith("DOCX-1-0014"));
    }
    HostSettings.set("host.aiSkill.supported", "false");
    try {
      assertTrue(assertThrows(IllegalStateException.class, () -> host().execute("executeAiSkill " + document + " {}"))
          .getMessage().startsWith("DOCX-1-0013"));
    } finally {
      HostSettings.set("host.aiSkill.supported", "true");
    }
  }

  @Test
  void aPollIsPendingWhileTheJobRunsAndDoneWithTheExtractedDataAfter() throws Exception {
    DocExtractJob running = DocExtractJob.builder().setTalsatraDocId(receipt()).setVendor(Vendor.TALSATRA).build();
    RemoteActivityClassParameter extractionId = new RemoteActivityClassParameter();
    extractionId.setName("ExtractionId");
    extractionId.setValue(new TypedValue(TalsatraTypeLong.INTEGER, bean(DocExtractJobService.class).create(running).getId()));
    RemoteActivityClassParameter skill = new RemoteActivityClassParameter();
    skill.setName("AiSkill");
    skill.setValue(TypedValues.tvString("receipts"));
    String pending = remoteService().executeAsync(new RemoteExecuteAsyncRequestParameters()
        .addInputsItem(extractionId).addInputsItem(skill)).getExecutionId();
    assertEquals("PENDING", json("pollAiSkill " + pending).get("status").getAsString());

    String execution = host().execute("executeAiSkill " + receipt() + " {\"AiSkill\":\"receipts\",\"DocumentStructure\":" + STRUCTURE + "}");
    JsonObject done = awaitPoll(execution);
    assertEquals("DONE", done.get("status").getAsString());
    JsonObject results = done.getAsJsonObject("results");
    assertEquals(execution, results.get("DocExtractionId").getAsString());
    assertTrue(results.getAsJsonObject("ExtractedData").has("merchant"));
    assertFalse(results.has("ConfidenceScores"));
  }

  @Test
  void theCustomEntityPollerIsChosenOnlyForACustomEntityExtraction() {
    DocumentExtractionPollerFactory factory = bean(DocumentExtractionPollerFactory.class);
    Function<TypedValue, RemoteGetAsyncExecutionResultsResponse> response = value ->
        new RemoteGetAsyncExecutionResultsResponse().results(List.of(new RemoteSafeActivityReturnVariable()
            .name("IsCustomEntityExtraction").value(value)));
    assertSame(bean(CustomEntityExtractionPoller.class), factory.get(response.apply(TypedValues.tvBoolean(true))));
    assertSame(bean(LegacyDocumentExtractionPoller.class), factory.get(response.apply(TypedValues.tvBoolean(false))));
    assertSame(bean(LegacyDocumentExtractionPoller.class), factory.get(new RemoteGetAsyncExecutionResultsResponse().results(List.of())));
  }

  @Test
  void theJobContextOfACustomEntitySkillHoldsItsEntitiesOverTheDocumentsResults() throws Exception {
    String execution = host().execute("executeAiSkill " + receipt()
        + " {\"AiSkill\":\"receipts-cee\",\"ConfidenceThreshold\":50,\"PagewiseEntities\":" + ENTITIES + "}");
    JsonObject poll = awaitPoll(execution).getAsJsonObject("results");
    assertEquals("BLUE FINCH", poll.getAsJsonObject("ExtractedData").get("merchant").getAsString());
    assertEquals(0.93, poll.getAsJsonObject("ConfidenceScores").get("merchant").getAsDouble());

    // On a host whose numbers are written with a decimal comma
    Locale hostLocale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    JsonObject context;
    try {
      context = json("ocrJobContextForAiSkill " + execution + " true");
    } finally {
      Locale.setDefault(hostLocale);
    }
    assertEquals("custom_entity_extraction", context.get("vendor").getAsString());
    assertEquals("receipts-cee", context.get("aiSkillUuid").getAsString());
    assertEquals("BLUE FINCH", context.getAsJsonObject("populatedCDT").get("merchant").getAsString());
    assertEquals(1, context.getAsJsonObject("mappings").getAsJsonArray("merchant").get(0).getAsJsonObject().get("page").getAsInt());
    assertTrue(context.get("externalResults").getAsString().contains("\"valueText\":\"BLUE FINCH\""));
  }

  @Test
  void customEntitiesReplaceTheLegacyTextFieldsAndKeepTheOthers() {
    Value<ImmutableDictionary> legacy = Type.MAP.valueOf(ImmutableDictionary.of(
        "merchant", Type.STRING.valueOf("Blue Finch Cafe"), "paid", Type.getBooleanValue(true)));
    ImmutableDictionary merged = (ImmutableDictionary) CustomEntityExtractionData.builder()
        .customEntities(Map.of("merchant", "BLUE FINCH", "total", "12.40")).build().merge(legacy).getValue();
    assertEquals(3, merged.size());
    assertEquals("BLUE FINCH", Devariant.devariant(merged.get("merchant")).getValue());
    assertEquals("12.40", Devariant.devariant(merged.get("total")).getValue());
    assertEquals(Type.getBooleanValue(true), Devariant.devariant(merged.get("paid")));
    assertSame(legacy, new LegacyExtractionData().merge(legacy));
  }

  @Test
  void anExportedSkillCarriesItsLearnedMappingsAndAnImportStoresThem() throws Exception {
    String skill = "receipts-" + UUID.randomUUID();
    host().execute("docExtraction.storeReconciliations [{\"@type\":\"ReconciledPositionalEntry\",\"cdtQName\":\"" + skill
        + "\",\"cdtFieldName\":\"merchant\",\"reconciledKey\":\"Merchant\",\"mappingType\":\"SELECTED_FROM_DOCUMENT\","
        + "\"keyType\":\"kvp\",\"keyPage\":1}] {\"@type\":\"ReconciledPositionalEntry?list\"} {\"@type\":\"ReconciledTableMappedEntry?list\"}");
    String exported = awaitExport(skill, "\"reconciled_key\":\"Merchant\"");
    assertTrue(exported.contains("\"reconciled_key\":\"Merchant\""));

    String copy = skill + "-copy";
    assertEquals("{\"id\":\"" + copy + "\",\"ai_skill_type\":\"extraction\"}",
        host().execute("importAiSkill " + exported.replace(skill, copy)));
    assertTrue(awaitExport(copy, "\"cdt_q_name\":\"" + copy + "\"").contains("\"reconciled_key\":\"Merchant\""));

    // A package without learned mappings leaves the stored ones in place
    host().execute("importAiSkill {\"id\":\"" + copy + "\",\"ai_skill_type\":\"extraction\"}");
    assertTrue(awaitExport(copy, "\"cdt_q_name\":\"" + copy + "\"").contains("\"reconciled_key\":\"Merchant\""));
  }
}
