/*
 * Consumes batches of download tokens for document-extraction jobs: it fetches each job's raw
 * results from the vendor client, interprets them into a JSON document and marks the job complete.
 * processMessages wraps each token in a callable and runs the batch on a fixed thread pool through
 * invokeAll, then returns the tokens that should be retried. Each callable calls
 * downloadAndInterpret. That method runs as admin and loads the job, downloads, interprets, stores
 * the interpreted document and persists the result via updateJob. Retry limits are checked per
 * token, and an exhausted token marks its job ERROR instead of being returned.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollector;
import com.appiancorp.common.monitoring.Stopwatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.DocExtractRawResults;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.security.auth.SecurityEscalator;
import com.appiancorp.suiteapi.common.Identity;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadQueueManager extends ListQueueManager<DownloadMessageToken> {

  /**
   * Formatted with the job id, so job 42's interpreted document is named "interpreted-42".
   */
  private static final String INTERPRETED_DOCUMENT_NAME_FORMAT = "interpreted-%d";

  private static final Logger LOG = LoggerFactory.getLogger(DownloadQueueManager.class);
  private final DocExtractJobService docExtractJobService;
  private final SecurityEscalator securityEscalator;
  private final DocExtractKafkaMetricsCollector metricsCollector;
  private final DocumentUnderstandingClientProvider documentUnderstandingClientProvider;
  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration;
  /**
   * Shared by every batch; its size bounds how many downloads of one batch run at the same time.
   */
  private final ExecutorService executor;

  public DownloadQueueManager(
      final DocExtractJobService docExtractJobService,
      final SecurityEscalator securityEscalator,
      final DocExtractKafkaMetricsCollector metricsCollector,
      final DocumentUnderstandingClientProvider documentUnderstandingClientProvider,
      final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration) {
    // The pool is sized from getMaximumConcurrentDownloads, read once here; with a value of 5, at
    // most five callables of a batch run at once and the rest wait inside invokeAll.
    this(
        docExtractJobService,
        securityEscalator,
        metricsCollector,
        documentUnderstandingClientProvider,
        contentServiceAdapter,
        documentExtractionLimitsConfiguration,
        Executors.newFixedThreadPool(documentExtractionLimitsConfiguration.getMaximumConcurrentDownloads()));
  }

  @VisibleForTesting
  DownloadQueueManager(
      final DocExtractJobService docExtractJobService,
      final SecurityEscalator securityEscalator,
      final DocExtractKafkaMetricsCollector metricsCollector,
      final DocumentUnderstandingClientProvider documentUnderstandingClientProvider,
      final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration,
      final ExecutorService executor) {
    super(docExtractJobService, securityEscalator);
    this.docExtractJobService = docExtractJobService;
    this.securityEscalator = securityEscalator;
    this.metricsCollector = metricsCollector;
    this.documentUnderstandingClientProvider = documentUnderstandingClientProvider;
    this.contentServiceAdapter = contentServiceAdapter;
    this.documentExtractionLimitsConfiguration = documentExtractionLimitsConfiguration;
    this.executor = executor;
  }

  /**
   * Place the job in the error state in the db.
   *
   * @param message the message that failed to be processed
   */
  @Override
  protected void onMessageFailure(DownloadMessageToken message) {
    // Marks the job ERROR by id only; the token's vendor and retry count play no part here.
    updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, message.getTalsatraJobId());
  }

  @Override
  public int getNumberOfRecordsToProcess(final List<ConsumerRecord<Void, byte[]>> records) {
    // Every polled record counts as one message to process.
    return records.size();
  }

  @Override
  public List<DownloadMessageToken> processMessages(List<DownloadMessageToken> downloadMessages) {
    // An empty batch yields null, not an empty list, and starts no tasks or timer.
    if(downloadMessages.isEmpty()) {
      return null;
    }

    final List<Callable<MessageResult>> callables = downloadMessages.stream()
        .map(this::createProcessingCallable)
        .collect(Collectors.toList());
    final List<DownloadMessageToken> failures = new ArrayList<>();
    // Started before invokeAll so the recorded latency covers the whole concurrent batch, from
    // submission until the last task ends.
    final Stopwatch stopwatch = new Stopwatch();

    final List<Future<MessageResult>> futures;

    try {
      // invokeAll blocks until every callable has finished or thrown, so each later future.get
      // returns without waiting.
      futures = executor.invokeAll(callables);
    } catch (final InterruptedException e) {
      LOG.error("Document Extraction: Download batch execution failed", e);
      // No result is known after an interrupted wait, so the whole batch goes back for retry.
      return downloadMessages;
    }

    //If waiting on any download is interrupted or fails, all messages are returned for retry
    //Otherwise only the messages that failed to process are returned for retry
    for(final Future<MessageResult> future : futures){
      try {
        final MessageResult result = future.get();
        // Null results come from null tokens and are skipped; a result whose success is false puts
        // its token in the retry list.
        if(result != null && !result.success){
          failures.add(result.messageToken);
        }
      } catch (InterruptedException | ExecutionException e) {
        LOG.error("Document Extraction: download interrupted, retrying all current downloads", e);
        return downloadMessages;
      }
    }
    // Recorded only when every future was read without error; both early returns skip it.
    metricsCollector.recordConcurrentDownloadsLatency(stopwatch);
    // Example: a batch of three where one token got a retryable response returns a list holding
    // just that token; an all-successful batch returns an empty list.
    return failures;
  }

  /**
   * The success flag of the returned MessageResult is what decides whether processMessages retries
   * the token.
   */
  private Callable<MessageResult> createProcessingCallable(final DownloadMessageToken messageToken){
    return () -> {
      if (messageToken == null) {
        return null;
      }

      boolean successfullyProcessed = downloadAndInterpret(messageToken);
      final String vendorName = messageToken.getVendor().name();
      if (successfullyProcessed) {
        metricsCollector.recordDocumentCompletion(vendorName);
        // The retry count is recorded on success too, so the metric shows how many attempts a
        // completed download took.
        metricsCollector.recordDownloadRetries(messageToken.getRetryCount(), vendorName);
      } else {
        // Checked only after a failure, so a token past the limit that now succeeds still
        // completes normally.
        if (hasExceededRetries(messageToken)){
          LOG.error("Document Extraction: Expiring download token from too many retries [Job ID={}]", messageToken.getTalsatraJobId());
          updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, messageToken.getTalsatraJobId());
          metricsCollector.recordDownloadRetries(messageToken.getRetryCount(), vendorName);
          // Reported as success so the expired token is dropped rather than retried; its job was
          // already marked ERROR just above.
          return new MessageResult(true, messageToken);
        }
        metricsCollector.recordDownloadFailure(vendorName);
      }
      return new MessageResult(successfullyProcessed, messageToken);
    };
  }

  private boolean hasExceededRetries(final DownloadMessageToken messageToken) {
    final int maxNumberOfRetries = documentExtractionLimitsConfiguration.getMaxNumberOfDownloadRetries();
    // Strictly greater: with a limit of 3, a token whose retry count is 3 is still retried and one
    // whose count is 4 expires.
    return messageToken.getRetryCount() > maxNumberOfRetries;
  }

  /**
   * @return false if the message should be re-queued, true otherwise
   */
  boolean downloadAndInterpret(DownloadMessageToken token) {
    // The whole step runs inside runAsAdmin, and the lambda's boolean becomes this method's
    // result.
    return securityEscalator.runAsAdmin(() -> {
      try {
        DocExtractJob docExtractJob = docExtractJobService.get(token.getTalsatraJobId());
        String vendorJobId = token.getVendorJobId();
        // Raw results already linked means an earlier delivery finished this job, so a repeated
        // token succeeds without downloading again.
        if (docExtractJob.getDocExtractRawResults() != null
            && !docExtractJob.getDocExtractRawResults().isEmpty()) {
          return true;
        }
        DocumentUnderstandingClient client = documentUnderstandingClientProvider.get(token.getVendor());
        ClientResponse<List<Document>> rawResultResponse = downloadWithMetric(client, docExtractJob, vendorJobId);

        // A retryable client response is the only path that returns false and so re-queues the
        // token.
        if (rawResultResponse.isRetryableError()) {
          LOG.error(String.format(
              "Received a retry response from the client, putting job(%d) back on the queue",
              token.getTalsatraJobId()), rawResultResponse.getFallbackException());
          return false;
        }

        final List<Document> rawResultDocuments = rawResultResponse.getResultObject();
        final Document interpretedDocument = interpretWithMetric(client, docExtractJob, rawResultDocuments);
        updateJob(docExtractJob, rawResultDocuments, interpretedDocument);
      } catch (Exception e) {
        LOG.error(String.format("Document Extraction: Error Downloading and interpreting results for job: %d",
            token.getTalsatraJobId()), e);
        updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, token.getTalsatraJobId());
      }
      // Reached both after updateJob and after the catch block.
      return true;
    });
  }

  /**
   * Only raw documents whose extension is json, in any letter case, are removed; other raw
   * documents are kept.
   */
  private void deleteRawResults(final List<Document> rawResults, final Long jobId) {
    final List<Long> idsToDelete = rawResults.stream()
        .filter(doc -> "json".equalsIgnoreCase(doc.getExtension()))
        .map(Identity::getId)
        .collect(Collectors.toList());

    try {
      // Failures of the three caught kinds are logged and swallowed so interpretation can go on;
      // other exceptions propagate to the catch in downloadAndInterpret.
      contentServiceAdapter.removeDocuments(idsToDelete);
    } catch (InvalidContentException
        | HasChildrenException
        | PrivilegeException e) {
      LOG.error(String.format("Document Extraction: Unable to delete raw results for job: %d", jobId), e);
    }
  }


  private ClientResponse<List<Document>> downloadWithMetric(final DocumentUnderstandingClient client,
    final DocExtractJob docExtractJob, final String vendorJobId) throws DocExtractionGenericException, TalsatraException {
    // Times only the client download call, recorded under the download topic label.
    final Stopwatch stopwatch = new Stopwatch();
    final ClientResponse<List<Document>> rawResultResponse = client.downloadToContent(docExtractJob, vendorJobId);
    metricsCollector.recordDownloadLatency(stopwatch, "DOC_EXTRACT_DOWNLOAD_TOPIC");
    return rawResultResponse;
  }

  private Document interpretWithMetric(final DocumentUnderstandingClient client,
    final DocExtractJob docExtractJob, final List<Document> rawResultDocuments)
    throws InsufficientNameUniquenessException, InvalidContentException,
    DuplicateUuidException, StorageLimitException, PrivilegeException, IOException, DocExtractionException {
    final Stopwatch stopwatch = new Stopwatch();
    final OcrResult ocrResult = client.interpret(rawResultDocuments);
    // Raw results are deleted only for clients whose vendor is not Vendor.TALSATRA, and only after
    // interpret has read them.
    if (!Vendor.TALSATRA.equals(client.getVendor())){
      deleteRawResults(rawResultDocuments, docExtractJob.getId());
    }
    // The OcrResult is serialized with a fresh Gson and stored as a JSON document. The recorded
    // latency therefore covers interpretation, raw-result deletion and storage.
    final String json = new Gson().toJson(ocrResult);
    final String documentName = String.format(INTERPRETED_DOCUMENT_NAME_FORMAT, docExtractJob.getId());
    final Document interpretedDocument =
      contentServiceAdapter.storeJsonAsDocument(documentName, json);
    metricsCollector.recordInterpretLatency(stopwatch, "DOC_EXTRACT_DOWNLOAD_TOPIC");
    return interpretedDocument;
  }

  private void updateJob(final DocExtractJob docExtractJob,
    final List<Document> rawResultDocuments, final Document interpretedDocument) {
    // One DocExtractRawResults is built per raw document, each linked back to the job and
    // collected into a set.
    final Set<DocExtractRawResults> docExtractRawResults = rawResultDocuments.stream()
        .map(d -> DocExtractRawResults.builder()
            .setDocExtractJob(docExtractJob)
            .setRawDocId(d.getId()).build())
        .collect(Collectors.toSet());
    docExtractJob.setDocExtractRawResults(docExtractRawResults);
    docExtractJob.setInterpretedResultsDocId(interpretedDocument.getId());
    // The raw result links, the interpreted document id and the COMPLETE status are all set before
    // the single update call persists them.
    docExtractJob.setJobStatus(OcrOperationStatus.COMPLETE);
    docExtractJobService.update(docExtractJob);
  }

  /**
   * Pairs a token with its outcome so processMessages can map a failed future result back to the
   * token to retry.
   */
  static final class MessageResult{
    final boolean success;
    final DownloadMessageToken messageToken;

    private MessageResult(final boolean success, final DownloadMessageToken messageToken){
      this.success = success;
      this.messageToken = messageToken;
    }
  }
}
