/*
 * Checks the rules that decide whether and where a document is extracted: the validator's refusals
 * by file type, page count and size; the vendor chosen from the preferred vendor, processor id and
 * ML admin setting; form PDFs staying on the built-in OCR; and jobs ending in ERROR after repeated
 * failed downloads or dead-lettered download messages. Each test that changes a host setting puts
 * it back in a finally block.
 */
package com.talsatra.documentunderstanding;

import static com.talsatra.documentunderstanding.TestProgram.awaitStatus;
import static com.talsatra.documentunderstanding.TestProgram.bean;
import static com.talsatra.documentunderstanding.TestProgram.startExtraction;
import static com.talsatra.documentunderstanding.TestProgram.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.kafka.DownloadKafkaConsumer;
import com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken;
import com.talsatra.examplehost.HostSettings;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ExtractionRulesTest {
  /**
   * Request settings that ask for the built-in vendor; most tests start extractions with them.
   */
  private static final Map<String, String> BUILT_IN = Map.of("preferredVendor", "TALSATRA");
  /**
   * Admin setting that allows the ML service; designateVendor answers TALSATRA_ML instead of
   * TALSATRA while it is "true".
   */
  private static final String ALLOW_ML = "admin.documentExtraction.allow_talsatra_ml";

  private static DocumentUnderstandingServiceImpl service() {
    // The cast reaches designateVendor on the implementation class.
    return (DocumentUnderstandingServiceImpl) bean(DocumentUnderstandingService.class);
  }

  private static String rejection(byte[] content, String name) throws Exception {
    long document = upload(name, content);
    // Uploads the content under the given name and expects startExtraction to refuse it, returning
    // the validator's message for the caller to check.
    return assertThrows(InvalidDocumentAttributesException.class, () -> startExtraction(document, BUILT_IN)).getMessage();
  }

  @Test
  void theValidatorRefusesOtherTypesTooManyPagesAndTooLargeDocuments() throws Exception {
    assertTrue(rejection("a note".getBytes(StandardCharsets.UTF_8), "note.txt").contains("received txt"));
    // Sixteen one-line pages are enough to be refused, and the message includes the page count.
    assertTrue(rejection(TestProgram.text(16, "Invoice"), "long.pdf").contains("too many pages (16 pages)"));
    // A limit this small makes even a one-page PDF too large; it is set back to 7 in finally,
    // whether or not the assertion fails.
    HostSettings.set("conf.documentExtraction.maxDocUploadFileSizeMegabytes", "0.0001");
    try {
      assertTrue(rejection(TestProgram.text(1, "Invoice"), "large.pdf").contains("MB"));
    } finally {
      HostSettings.set("conf.documentExtraction.maxDocUploadFileSizeMegabytes", "7");
    }
  }

  @Test
  void theVendorFollowsThePreferredVendorTheProcessorAndTheAdminSettings() {
    // With no preferred vendor at all, the answer is GOOGLE.
    assertEquals(Vendor.GOOGLE, service().designateVendor(Map.of()));
    // A preferred vendor of google together with a processor id selects GOOGLE_V1.
    assertEquals(Vendor.GOOGLE_V1, service().designateVendor(Map.of("preferredVendor", "google", "processorId", "p1")));
    assertEquals(Vendor.TALSATRA, service().designateVendor(BUILT_IN));
    HostSettings.set(ALLOW_ML, "true");
    try {
      assertEquals(Vendor.TALSATRA_ML, service().designateVendor(BUILT_IN));
    } finally {
      HostSettings.set(ALLOW_ML, "false");
    }
    assertEquals("Invalid vendor provided. Valid vendors are: TALSATRA, GOOGLE",
        assertThrows(IllegalArgumentException.class, () -> service().designateVendor(Map.of("preferredVendor", "FOO"))).getMessage());
    // A processor id cannot be combined with the built-in vendor, and the check throws instead of
    // ignoring the id.
    assertEquals("Cannot use TALSATRA vendor when a processor id is provided", assertThrows(IllegalArgumentException.class,
        () -> service().designateVendor(Map.of("preferredVendor", "TALSATRA", "processorId", "p1"))).getMessage());
  }

  @Test
  void aFillableFormGoesToTheBuiltInOcrEvenWhenTheMlServiceIsAllowed() throws Exception {
    HostSettings.set(ALLOW_ML, "true");
    try {
      // A fillable form with a Total field is started with the built-in settings while the ML
      // service is allowed.
      long job = startExtraction(upload("form.pdf", TestProgram.form(Map.of("Total", "12.00"))), BUILT_IN);
      assertEquals(Vendor.TALSATRA, bean(DocExtractJobService.class).get(job).getVendor());
    } finally {
      HostSettings.set(ALLOW_ML, "false");
    }
  }

  @Test
  void aDownloadThatKeepsFailingIsRetriedThenTheJobErrors() throws Exception {
    // The current URL is kept so the finally block can restore it, even if it was never set.
    String mlUrl = HostSettings.get(TestProgram.ML_URL, null);
    HostSettings.set(ALLOW_ML, "true");
    // Nothing answers at this ML service URL, so each download asks to be retried.
    HostSettings.set(TestProgram.ML_URL, TestProgram.closedPortUrl());
    try {
      long job = startExtraction(upload("scan.pdf", TestProgram.text(1, "Total: 5")), BUILT_IN);
      // With ML allowed and no form, the job goes to TALSATRA_ML, and awaitStatus then waits until
      // the retries run out and the job reports ERROR.
      assertEquals(Vendor.TALSATRA_ML, bean(DocExtractJobService.class).get(job).getVendor());
      awaitStatus(job, OcrOperationStatus.ERROR);
    } finally {
      HostSettings.set(ALLOW_ML, "false");
      HostSettings.set(TestProgram.ML_URL, mlUrl);
    }
  }

  @Test
  void deadLetteredDownloadsPutTheirJobsInError() throws Exception {
    // Created straight through the job service, so the only thing that moves the job to ERROR is
    // the dead-letter call below.
    DocExtractJob job = bean(DocExtractJobService.class).create(DocExtractJob.builder()
        .setTalsatraDocId(upload("x.pdf", TestProgram.text(1, "x"))).setVendor(Vendor.TALSATRA).build());
    bean(DownloadKafkaConsumer.class).onDeadLetteringDataItems(
        List.of(new DownloadMessageToken(Vendor.TALSATRA, String.valueOf(job.getId()), job.getId())));
    awaitStatus(job.getId(), OcrOperationStatus.ERROR);
  }
}
