/*
 * Exercises the debug script functions and the cleanup of the document extraction folder, driving
 * both through the running host. The setup method switches the debug toggle on before each test,
 * and afterwards the toggle and the four folder settings are emptied, so no test sees settings
 * left by another. Helpers build the fixtures: raw cloud results turned into interpreted
 * documents, JSON documents stored through the content adapter, finished cloud jobs with or
 * without a batch, and cleanup tasks built from freshly set folder settings. A document counts as
 * existing while the content service can still return its current version.
 */
package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.host;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.common.config.LegacyServiceProvider;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocument;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.object.TalsatraObjectService;
import com.appiancorp.security.auth.SecurityEscalator;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsatra.documentunderstanding.common.DocExtractStorageMetricsCollector;
import com.talsatra.documentunderstanding.common.DocumentExtractionFolder;
import com.talsatra.documentunderstanding.common.DocumentExtractionFolderCleanupTask;
import com.talsatra.documentunderstanding.common.DocumentExtractionFolderConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.examplehost.CleanupTimer;
import com.talsatra.examplehost.HostSettings;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Timer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugFunctionsAndCleanupTest {
  /**
   * Setting checked by every debug function; while it is "false" each one throws the "is not
   * enabled" error asserted in the first test.
   */
  private static final String TOGGLE = "docExtract.debugFunctions.enabled";
  /**
   * Prefix of the cleanup settings; task() and resetSettings append cleanupInterval,
   * maxDocumentAge, maxSize and reducedSize to it.
   */
  private static final String FOLDER = "conf.documentExtraction.folder.";
  /** A raw Document AI result (one shard) as both interpreters read it: one page, one key-value pair. */
  private static final String RAW_RESULT = """
      {"text": "Invoice Number: INV-7\\n", "pages": [{"pageNumber": 1,
        "dimension": {"width": 612, "height": 792, "unit": "points"},
        "layout": {"textAnchor": {"textSegments": [{"endIndex": 22}]}, "confidence": 0.9,
          "boundingPoly": {"normalizedVertices": [{"x": 0, "y": 0}, {"x": 1, "y": 0}, {"x": 1, "y": 1}, {"x": 0, "y": 1}]}},
        "formFields": [{
          "fieldName": {"textAnchor": {"textSegments": [{"endIndex": 14}]}, "confidence": 0.9,
            "boundingPoly": {"normalizedVertices": [{"x": 0.1, "y": 0.1}, {"x": 0.3, "y": 0.1}, {"x": 0.3, "y": 0.12}]}},
          "fieldValue": {"textAnchor": {"textSegments": [{"startIndex": 16, "endIndex": 21}]}, "confidence": 0.95,
            "boundingPoly": {"normalizedVertices": [{"x": 0.35, "y": 0.1}, {"x": 0.45, "y": 0.1}, {"x": 0.45, "y": 0.12}]}}}],
        "tables": [], "lines": [], "tokens": []}]}
      """;

  @BeforeEach
  void enableDebugFunctions() {
    // Every test but the first calls debug functions, which throw unless this toggle is on, so it
    // is set before each test rather than in each test.
    HostSettings.set(TOGGLE, "true");
  }

  @AfterEach
  void resetSettings() {
    // Covers every setting this class changes, so a failing test cannot leave a short age or size
    // limit behind for the next one.
    for (String key : List.of(TOGGLE, FOLDER + "cleanupInterval", FOLDER + "maxDocumentAge", FOLDER + "maxSize", FOLDER + "reducedSize")) {
      HostSettings.set(key, "");
    }
  }

  private static JsonObject json(String line) throws Exception {
    // host().execute returns the script result as text; callers here expect a JSON object, and the
    // parse fails on anything else.
    return JsonParser.parseString(host().execute(line)).getAsJsonObject();
  }

  private static long interpreted(String vendor) throws Exception {
    // The raw result is uploaded as an ordinary document, and its id goes to the debug function
    // inside a one-element list.
    long raw = upload("raw-result.json", RAW_RESULT.getBytes(StandardCharsets.UTF_8));
    // The vendor is passed as a quoted script string, and the function answers with the id of the
    // new interpreted result document, parsed here as a long.
    return Long.parseLong(host().execute("debugRawToInterpretedResults [" + raw + "] \"" + vendor + "\""));
  }

  private static long folderDocument(String json) throws Exception {
    // Returns the id of the stored document; the age and size tests expect the cleanup task to
    // find these documents in the folder it scans.
    return bean(DocumentUnderstandingContentServiceAdapter.class).storeJsonAsDocument("result", json).getId();
  }

  private static boolean exists(long documentId) throws Exception {
    try {
      // Asking for the current version is only a probe: an InvalidContentException is taken to
      // mean the document has been deleted.
      bean(LegacyServiceProvider.class).getContentService().getVersion(documentId, ContentConstants.VERSION_CURRENT);
      return true;
    } catch (InvalidContentException e) {
      return false;
    }
  }

  /** A finished cloud job, of its own batch or (not inBatch) still waiting for one, with the given interpreted result. */
  private static DocExtractJob googleJob(long documentId, Long interpretedDocId, boolean inBatch) {
    // Cloud jobs are created directly through the job service, so no extraction actually runs for
    // them.
    DocExtractJobService jobs = bean(DocExtractJobService.class);
    DocExtractJob job = DocExtractJob.builder().setTalsatraDocId(documentId).setVendor(Vendor.GOOGLE_V1BETA3)
        .setInterpretedResultsDocId(interpretedDocId).build();
    // The input document points back at the job; its "input-" filename is what the metadata test
    // reads back under inputDoc.
    job.setGoogleInputDocument(GoogleInputDocument.builder().setExternalFilename("input-" + documentId).setJob(job).build());
    jobs.create(job);
    // Marked COMPLETE so the job counts as finished, as the comment above describes.
    jobs.updateStatus(job.getId(), OcrOperationStatus.COMPLETE);
    if (!inBatch) {
      return job;
    }
    // The "operation-" id and the batch creation time are what the metadata and timer tests rely
    // on; the cast holds because a GoogleBatch is passed in.
    GoogleBatch batch = (GoogleBatch) jobs.createBatch(GoogleBatch.builder().setGoogleJobId("operation-" + documentId)
        .setSourceBucket("source").setDestinationBucket("destination").setCreateTime(new Timestamp(System.currentTimeMillis())).build());
    // Links the job to the batch; the timer test then reaches the batch id through
    // job.getGoogleInputDocument().getBatch().
    jobs.updateDocExtractJobsWithGoogleBatch(List.of(job.getId()), batch.getId());
    return job;
  }

  /** A cleanup task as the context builds it, with the given conf.documentExtraction.folder settings. */
  private static DocumentExtractionFolderCleanupTask task(String interval, String maxAge, String maxSize, String reducedSize) {
    // The settings are written before the configuration object is constructed on the next lines,
    // so the task is built with these values.
    HostSettings.set(FOLDER + "cleanupInterval", interval);
    HostSettings.set(FOLDER + "maxDocumentAge", maxAge);
    HostSettings.set(FOLDER + "maxSize", maxSize);
    HostSettings.set(FOLDER + "reducedSize", reducedSize);
    LegacyServiceProvider services = bean(LegacyServiceProvider.class);
    // The content service goes in as a method reference, so the task asks the provider for it each
    // time it needs it.
    return new DocumentExtractionFolderCleanupTask(services::getContentService, bean(DocumentExtractionFolder.class),
        new DocumentExtractionFolderConfiguration(), bean(SecurityEscalator.class), bean(DocExtractJobService.class),
        bean(DocExtractStorageMetricsCollector.class), bean(TalsatraObjectService.class));
  }

  @Test
  void eachDebugFunctionGivesItsErrorWhileTheToggleIsOff() throws Exception {
    // Overrides the setup method's "true" for this test only; resetSettings empties it again
    // afterwards.
    HostSettings.set(TOGGLE, "false");
    for (String line : List.of("debugStoreReconciliations [] [] []", "debugQueryReconciliations \"q\"",
        "debugClearReconciliations \"q\" true true true", "debugGetJobMetadata 1", "debugInjectResults 1 2",
        "debugRawToInterpretedResults [1] \"google\"")) {
      // The function name is everything before the first space, e.g. "debugGetJobMetadata" from
      // "debugGetJobMetadata 1", and it appears in the expected message after "sys!".
      String name = line.substring(0, line.indexOf(' '));
      Exception error = assertThrows(Exception.class, () -> host().execute(line));
      assertEquals("The debug function sys!" + name + " is not enabled", error.getMessage());
    }
  }

  @Test
  void reconciliationsAreStoredReadBackAndClearedInTheirIndex() throws Exception {
    String type = "\"{urn:test:debug}Receipt\"";
    // Three list arguments are passed; only the first holds an entry, and the other two are typed
    // but empty.
    assertEquals("\"SUCCESS\"", host().execute("debugStoreReconciliations {\"@type\":\"ReconciledPositionalEntry?list\",\"items\":["
        + "{\"@type\":\"ReconciledPositionalEntry\",\"cdtQName\":" + type + ",\"cdtFieldName\":\"shop\",\"reconciledKey\":\"Shop\","
        + "\"mappingType\":\"SELECTED_FROM_DOCUMENT\",\"keyType\":\"kvp\",\"keyPage\":1}]} "
        + "{\"@type\":\"ReconciledPositionalEntry?list\"} {\"@type\":\"ReconciledTableMappedEntry?list\"}"));
    // The query names the type and a list of reconciled keys; the answer holds one array per
    // index, and only the document-extraction index holds the stored entry.
    JsonObject stored = json("debugQueryReconciliations " + type + " [\"Shop\"]");
    assertEquals("shop", stored.getAsJsonArray("document-extraction").get(0).getAsJsonObject().get("cdtFieldName").getAsString());
    assertEquals(0, stored.getAsJsonArray("document-extraction-snippet").size());
    // The three flags select which indexes to clear: the first is cleared and reported as SUCCESS,
    // while the table index is left alone and reported as SKIPPED.
    JsonObject cleared = json("debugClearReconciliations " + type + " true false false");
    assertEquals("SUCCESS", cleared.get("document-extraction").getAsString());
    assertEquals("SKIPPED", cleared.get("document-extraction-table").getAsString());
    // A query without a key list still finds nothing after the clear, which shows the entry itself
    // is gone.
    assertEquals(0, json("debugQueryReconciliations " + type).getAsJsonArray("document-extraction").size());
  }

  @Test
  void theMetadataOfACloudJobHoldsItsInputDocumentAndItsBatchOnceItHasOne() throws Exception {
    long pdf = upload("scan.pdf", TestProgram.text(1, "Total: 5"));
    // The job has no interpreted result id, so below the fetch of talsatraDoc succeeds while the
    // fetch of interpretedDoc fails.
    JsonObject metadata = json("debugGetJobMetadata " + googleJob(pdf, null, true).getId());
    assertEquals("GOOGLE_V1BETA3", metadata.getAsJsonObject("talsatraJob").get("vendor").getAsString());
    assertEquals("operation-" + pdf, metadata.getAsJsonObject("batch").get("googleJobId").getAsString());
    assertEquals("input-" + pdf, metadata.getAsJsonObject("inputDoc").get("externalFilename").getAsString());
    assertTrue(metadata.getAsJsonObject("talsatraDoc").get("FetchSucceeded").getAsBoolean());
    assertFalse(metadata.getAsJsonObject("interpretedDoc").get("FetchSucceeded").getAsBoolean());
    // A second job for the same PDF that has no batch yet: its metadata still carries inputDoc but
    // leaves out the batch key.
    JsonObject waiting = json("debugGetJobMetadata " + googleJob(pdf, null, false).getId());
    assertTrue(waiting.has("inputDoc") && !waiting.has("batch"));
  }

  @Test
  void injectedResultsAreWhatTheJobContextReads() throws Exception {
    long pdf = upload("invoice.pdf", TestProgram.text(1, "Invoice Number: INV-7"));
    // The job is built from the uploaded PDF and an interpreted result made from RAW_RESULT.
    String job = host().execute("debugInjectResults " + pdf + " " + interpreted("google_v1beta3"));
    // The job id is passed to ocrJobContext, and the context comes back as JSON whose vendor field
    // is DEBUG for injected results.
    JsonObject context = json("ocrJobContext " + job + " 2003 0 false");
    assertEquals("DEBUG", context.get("vendor").getAsString());
    assertEquals(pdf, context.get("contentId").getAsLong());
    // The value comes from the text anchor 16 to 21 of "Invoice Number: INV-7": characters 0 to 13
    // are the key, 14 and 15 are ": ", and 16 to 20 are INV-7.
    assertTrue(context.get("externalResults").getAsString().contains("\"valueText\":\"INV-7\""));
  }

  @Test
  void rawCloudResultsOfEitherApiVersionBecomeAnInterpretedResult() throws Exception {
    // Both vendor names must read the same RAW_RESULT into the same pair, so one fixture serves
    // both API versions.
    for (String vendor : List.of("google", "google_v1beta3")) {
      // The interpreted document is read back as UTF-8 JSON, keyed by page number as a string, and
      // the first key-value pair of page 1 is checked.
      JsonObject pair = JsonParser.parseString(new String(bean(DocumentUnderstandingContentServiceAdapter.class)
          .getDocumentInputStream(interpreted(vendor)).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
          .getAsJsonObject("pages").getAsJsonObject("1").getAsJsonArray("keyValuePairs").get(0).getAsJsonObject();
      assertEquals("Invoice Number", pair.get("keyText").getAsString());
      assertEquals("INV-7", pair.get("valueText").getAsString());
    }
  }

  @Test
  void theHostsTimerDeletesOldResultsWithTheirJobAndBatch() throws Exception {
    long result = folderDocument("{\"pages\":{}}");
    DocExtractJob job = googleJob(upload("scan.pdf", TestProgram.text(1, "Total: 5")), result, true);
    Long batch = job.getGoogleInputDocument().getBatch().getId();
    // Interval and age are set tiny so the task runs and finds the new result old almost at once.
    Timer timer = CleanupTimer.schedule(List.of(task("0.0001", "0.0001", "0", "0")));
    try {
      // Polls for at most 50 rounds of 100 ms, about five seconds, and stops early once the result
      // document is gone.
      for (int i = 0; i < 50 && exists(result); i++) {
        Thread.sleep(100);
      }
    } finally {
      // Cancelled in finally, so a failed wait does not leave the timer running into later tests.
      timer.cancel();
    }
    assertFalse(exists(result));
    // Deleting the result also removes the job that referred to it and the batch of that job.
    assertNull(bean(DocExtractJobService.class).tryGet(job.getId()));
    assertNull(bean(DocExtractJobService.class).getBatchById(batch));
  }

  @Test
  void theAgePassDeletesOnlyDocumentsOlderThanTheMaximumAge() throws Exception {
    long old = folderDocument("{\"pages\":{}}");
    // The same document is used as both source and interpreted result, so the job depends on the
    // document the age pass should delete.
    String oldJob = host().execute("debugInjectResults " + old + " " + old);
    // The 1.5 second sleep makes the first document older than the maximum age given below, while
    // the second one, made after the sleep, stays younger.
    Thread.sleep(1500);
    long young = folderDocument("{\"pages\":{}}");
    // The task is run directly instead of on a timer, so its deletions are done by the time the
    // assertions run.
    task("24", "0.0003", "0", "0").run();
    assertFalse(exists(old));
    assertNull(bean(DocExtractJobService.class).tryGet(Long.parseLong(oldJob)));
    assertTrue(exists(young));
  }

  @Test
  void theSizePassDeletesTheOldestDocumentsUntilTheFolderIsUnderItsReducedSize() throws Exception {
    String json = "{\"pages\":{\"1\":{}}}";
    long oldest = folderDocument(json);
    long second = folderDocument(json);
    long newest = folderDocument(json);
    // The JSON is 18 ASCII characters, so the limits are 54 and 36: three documents reach the
    // maximum, and deleting the oldest one leaves 36.
    task("24", "0", String.valueOf(3 * json.length()), String.valueOf(2 * json.length())).run();
    assertFalse(exists(oldest));
    assertTrue(exists(second) && exists(newest));
  }
}
