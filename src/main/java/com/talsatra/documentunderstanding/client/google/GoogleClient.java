/*
 * Runs document understanding through Google storage and vision services. start uploads a document
 * under a random UUID filename, asks the vision client to start OCR, and records the returned
 * operation id in a GoogleDocExtractVendorJob linked both ways to a new DocExtractJob. upload only
 * stores the file and records it as a GoogleInputDocument, leaving batch processing to each
 * subclass's startBatch. Status polling goes to the vision client, downloads go to the storage
 * client and interpretation goes to the response interpreter. Connection tests are handled by a
 * tester built around this client and the same collaborators.
 */
package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.JobsBatch;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingLocalizer;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.configuration.testconnection.TestConnectionResult;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;
import com.talsatra.documentunderstanding.google.NoOpProcessorIdResolver;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.queue.kafka.BatchMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.PendingMessageToken;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.GoogleDocExtractVendorJob;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocument;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class GoogleClient implements DocumentUnderstandingClient {
  private final GoogleVisionClient visionClient;
  private final DocumentUnderstandingResponseToOcrResult interpreter;
  private final GoogleConfiguration configuration;
  private final GoogleClientConnectionTester googleClientConnectionTester;
  private final GoogleStorageClient storageClient;

  public GoogleClient(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      DocumentUnderstandingResponseToOcrResult interpreter,
      GoogleConfiguration configuration,
      DocumentUnderstandingLocalizer documentUnderstandingLocalizer,
      GoogleVisionClient visionClient,
      GoogleStorageClient storageClient) {
    // Delegates to the full constructor, using a NoOpProcessorIdResolver as the processor id
    // resolver.
    this(contentServiceAdapter, interpreter, configuration, documentUnderstandingLocalizer, visionClient, storageClient, new NoOpProcessorIdResolver());
  }

  public GoogleClient(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      DocumentUnderstandingResponseToOcrResult interpreter,
      GoogleConfiguration configuration,
      DocumentUnderstandingLocalizer documentUnderstandingLocalizer,
      GoogleVisionClient visionClient,
      GoogleStorageClient storageClient,
      ProcessorIdResolver processorIdResolver) {
    this.interpreter = interpreter;
    this.configuration = configuration;
    // The tester is handed this client together with the same storage and vision clients, so a
    // connection test exercises the same paths as real jobs.
    this.googleClientConnectionTester = new GoogleClientConnectionTester(
        documentUnderstandingLocalizer,
        configuration,
        contentServiceAdapter,
        storageClient,
        visionClient,
        this,
        processorIdResolver);
    this.visionClient = visionClient;
    this.storageClient = storageClient;
  }

  /**
   * Lets tests inject a ready-made connection tester instead of building one from a localizer and
   * content adapter.
   */
  @VisibleForTesting
  protected GoogleClient(
      DocumentUnderstandingResponseToOcrResult interpreter,
      GoogleVisionClient visionClient,
      GoogleStorageClient storageClient,
      GoogleConfiguration configuration,
      GoogleClientConnectionTester googleClientConnectionTester) {
    this.interpreter = interpreter;
    this.visionClient = visionClient;
    this.storageClient = storageClient;
    this.configuration = configuration;
    this.googleClientConnectionTester = googleClientConnectionTester;
  }

  @Override
  public ClientResponse<List<Document>> downloadToContent(DocExtractJob docExtractJob, String vendorJobId)
      throws DocExtractionGenericException, TalsatraException {
    // A job created by upload carries an input document, whose filename is downloaded together
    // with vendorJobId. A job created by start has only a vendor job, so null is passed in place
    // of the id.
    if (docExtractJob.getGoogleInputDocument() != null) {
      return this.storageClient.download(vendorJobId, docExtractJob.getGoogleInputDocument().getExternalFilename());
    }
    return this.storageClient.download(null, docExtractJob.getGoogleDocExtractVendorJob().getExternalFilename());

  }


  @Override
  public OcrResult interpret(List<Document> rawResponseDocuments) throws IOException, DocExtractionException {
    return this.interpreter.interpretDocuments(rawResponseDocuments);
  }

  @Override
  public ClientResponse<DocExtractJob> start(Document document) throws
      DocExtractionGenericException, DocExtractionVendorException {
    // A null processor id selects the single-file startOcr call in the overload below.
    return this.start(document, null);
  }

  public ClientResponse<DocExtractJob> start(Document document, String processorId) throws
      DocExtractionGenericException, DocExtractionVendorException {
    // A random UUID gives each upload its own object name, so two uploads of the same document
    // never share a file.
    String externalFilename = UUID.randomUUID().toString();
    ClientResponse<Boolean> uploadResponse = this.storageClient.upload(document, externalFilename);
    // On a retryable upload failure no OCR is started, and the caller gets a retry response
    // carrying the upload's fallback exception.
    if (uploadResponse.isRetryableError()) {
      return ClientResponse.retryResponseWithException(uploadResponse.getFallbackException());
    }
    ClientResponse<String> operationIdResponse;
    // Without a processor id, the filename goes straight to startOcr. With one, it is wrapped in a
    // one-element list alongside the processor id.
    if (processorId == null) {
      operationIdResponse = this.visionClient.startOcr(externalFilename);
    } else {
      operationIdResponse = this.visionClient.startOcr(Collections.singletonList(externalFilename), processorId);
    }

    if (operationIdResponse.isRetryableError()) {
      return ClientResponse.retryResponseWithException(operationIdResponse.getFallbackException());
    }
    // The operation id returned by the vision client is stored as the Google job id. It is the
    // value later passed to getJobStatus for polling.
    String externalOperationId = operationIdResponse.getResultObject();
    // The buckets are read from the configuration when the job starts, so the job keeps the
    // buckets that were in effect at that moment.
    GoogleDocExtractVendorJob vendorJob = GoogleDocExtractVendorJob.builder()
        .setGoogleJobId(externalOperationId)
        .setSourceBucket(this.configuration.getSourceBucket())
        .setDestinationBucket(this.configuration.getDestinationBucket())
        .setExternalFilename(externalFilename)
        .build();
    DocExtractJob job =
        DocExtractJob.builder()
            .setTalsatraDocId(document.getId())
            .setGoogleDocExtractVendorJob(vendorJob)
            .setVendor(this.getVendor())
            .build();
    // The back-reference is set only after both objects are built, because the job builder already
    // needs the vendor job.
    vendorJob.setJob(job);
    return ClientResponse.buildResponse(job);
  }

  @Override
  public abstract ClientResponse<DocExtractBatch> startBatch(JobsBatch batch)
      throws DocExtractionGenericException, DocExtractionVendorException;

  @Override
  public ClientResponse<DocExtractJob> upload(Document document)
      throws DocExtractionGenericException, DocExtractionVendorException {
    // Names the file the same way as start, but no OCR is requested, so the job is left without a
    // vendor job or operation id.
    String externalFilename = UUID.randomUUID().toString();
    ClientResponse<Boolean> uploadResponse = this.storageClient.upload(document, externalFilename);
    if (uploadResponse.isRetryableError()) {
      return ClientResponse.retryResponseWithException(uploadResponse.getFallbackException());
    }
    DocExtractJob job =
        DocExtractJob.builder()
            .setVendor(this.getVendor())
            .setTalsatraDocId(document.getId())
            .build();
    GoogleInputDocument inputDocument = GoogleInputDocument.builder()
        .setExternalFilename(externalFilename)
        .setJob(job)
        .build();
    // Links the job and its input document to each other, which is how downloadToContent later
    // recognises an uploaded-only job.
    job.setGoogleInputDocument(inputDocument);
    return ClientResponse.buildResponse(job);
  }


  @Override
  public ClientResponse<OcrOperationStatus> getJobStatus(String externalJobId) {
    // externalJobId is the operation id that start recorded as the Google job id.
    return visionClient.pollOperation(externalJobId);
  }

  @Override
  public PendingMessageToken buildPendingMessageTokenForJob(DocExtractJob job, String processorId) {
    Long talsatraJobId = job.getId();
    return new PendingMessageToken(
        this.getVendor(),
        talsatraJobId,
        processorId
    );
  }

  @Override
  public DownloadMessageToken buildDownloadMessageTokenForJob(DocExtractJob docExtractJob) {
    throw new UnsupportedOperationException("Unimplemented");
  }

  @Override
  public BatchMessageToken buildMessageTokenForBatch(DocExtractBatch batch) {
    // The batch must be a GoogleBatch, or the cast throws ClassCastException. The token carries
    // the batch id, vendor and Google job id, with null as its last argument.
    GoogleBatch googleBatch = (GoogleBatch) batch;
    return new BatchMessageToken(
      batch.getId(),
      this.getVendor(),
      googleBatch.getGoogleJobId(),
      null);
  }

  @Override
  public Set<String> getVendorSupportedExtensions() {
    // Extensions are lowercase and have no leading dot; any other file type is outside what this
    // client accepts.
    return ImmutableSet.of("pdf", "tiff");
  }

  @Override
  public TestConnectionResult testConnection() {
    // Uses whichever tester the constructor set up: one built from the injected collaborators, or
    // the one passed in by tests.
    return this.googleClientConnectionTester.testConnection();
  }
}
