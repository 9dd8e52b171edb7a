/*
 * Starts a batch of OCR jobs through the vision client and records the returned operation as a
 * GoogleBatch attached to every job's input document. The vendor it reports is GOOGLE_V1. Both
 * constructors pass their collaborators up to GoogleClient and keep their own references to the
 * configuration, vision client and processor id resolver. The test constructor gives the parent a
 * connection tester instead of the localizer and content adapter.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.JobsBatch;
import com.talsatra.documentunderstanding.client.google.GoogleClient;
import com.talsatra.documentunderstanding.client.google.GoogleClientConnectionTester;
import com.talsatra.documentunderstanding.client.google.GoogleStorageClient;
import com.talsatra.documentunderstanding.client.google.GoogleVisionClient;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingLocalizer;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Client that reads and writes directly to Google Cloud Storage.
 */
public class GoogleV1Client extends GoogleClient {

  /**
   * startBatch reads this for the bucket names recorded on each new batch.
   */
  private final GoogleConfiguration configuration;
  private final GoogleVisionClient visionClient;
  /**
   * Kept by both constructors, though only the production constructor also passes it to the
   * parent.
   */
  private final ProcessorIdResolver processorIdResolver;

  public GoogleV1Client(final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                         final DocumentUnderstandingResponseToOcrResult interpreter,
                         final GoogleConfiguration configuration,
                         final DocumentUnderstandingLocalizer documentUnderstandingLocalizer,
                        final GoogleVisionClient visionClient,
                        final GoogleStorageClient storageClient,
                        final ProcessorIdResolver processorIdResolver) {
    super(contentServiceAdapter, interpreter, configuration, documentUnderstandingLocalizer, visionClient, storageClient, processorIdResolver);
    this.configuration = configuration;
    this.visionClient = visionClient;
    this.processorIdResolver = processorIdResolver;
  }

  /**
   * Constructor for tests. It does not take the documentUnderstandingLocalizer or contentServiceAdapter and
   * passes the given GoogleClientConnectionTester to the parent client.
   */
  @VisibleForTesting
  public GoogleV1Client(final DocumentUnderstandingResponseToOcrResult interpreter,
                        final GoogleVisionClient visionClient,
                        final GoogleStorageClient storageClient,
                        final GoogleConfiguration configuration,
                        final GoogleClientConnectionTester googleClientConnectionTester,
                        final ProcessorIdResolver processorIdResolver) {
    super(interpreter, visionClient, storageClient, configuration, googleClientConnectionTester);
    this.configuration = configuration;
    this.visionClient = visionClient;
    this.processorIdResolver = processorIdResolver;
  }

  @Override
  public ClientResponse<DocExtractBatch> startBatch(JobsBatch jobsBatch)
      throws DocExtractionGenericException, DocExtractionVendorException {
    final Collection<DocExtractJob> jobs= jobsBatch.getJobs();
    // One entry per job, in the collection's iteration order: the external filename of each job's
    // input document, which is how startOcr identifies the documents.
    List<String> uuids = jobs.stream()
        .map(job -> job.getGoogleInputDocument().getExternalFilename())
        .collect(Collectors.toList());

    // The processor id comes from the batch, so every job in it goes to one processor.
    final ClientResponse<String> operationIdResponse = visionClient.startOcr(uuids, jobsBatch.getProcessorId());
    // A retryable failure returns before any batch is built, leaving the input documents
    // untouched; the vision client's fallback exception is passed through.
    if (operationIdResponse.isRetryableError()) {
      return ClientResponse.retryResponseWithException(operationIdResponse.getFallbackException());
    }

    String externalOperationId = operationIdResponse.getResultObject();
    // The batch captures both configured bucket names and the current time, starts as not done,
    // and stores the operation id as its Google job id.
    GoogleBatch googleBatch = GoogleBatch.builder()
        .setDestinationBucket(configuration.getDestinationBucket())
        .setSourceBucket(configuration.getSourceBucket())
        .setDone(false)
        .setGoogleJobId(externalOperationId)
        .setCreateTime(Timestamp.from(Instant.now()))
        .build();

    // Every input document points at the same batch instance, so the job objects returned by
    // getJobs are modified in place.
    jobs.forEach(
        job ->job.getGoogleInputDocument().setBatch(googleBatch)
    );
    return ClientResponse.buildResponse(googleBatch);
  }

  @Override
  public Vendor getVendor() {
    return Vendor.GOOGLE_V1;
  }
}
