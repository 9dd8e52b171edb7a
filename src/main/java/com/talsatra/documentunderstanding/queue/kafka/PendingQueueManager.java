/*
 * Consumes pending-topic messages and turns them into one document-extraction batch.
 * getNumberOfRecordsToProcess decides how many polled records to take. It takes none while the
 * in-flight batch count has reached the concurrent limit. processMessages keeps the messages that
 * share the first message's vendor and processor id, loads their jobs and asks the vendor client
 * to start a batch. sendBatch then stores the batch, links the jobs to it and publishes a token on
 * the poll topic. Jobs that cannot be started are set to ERROR in the database.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.client.JobsBatch;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollectorImpl;
import com.talsatra.kafka.KafkaTopicManager;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.security.auth.SecurityEscalator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for LISTENING to the pending kafka topic
 */
public class PendingQueueManager extends OffsetQueueManager<PendingMessageToken> {
  private static final Logger LOG = LoggerFactory.getLogger(PendingQueueManager.class);
  private final KafkaTopicManager kafkaTopicManager;
  /**
   * Supplies both the per-batch request cap and the cap on concurrent batches.
   */
  private final DocumentExtractionLimitsConfiguration limitsConfiguration;
  private final DocumentUnderstandingClientProvider clientProvider;

  public PendingQueueManager(
      DocExtractJobService docExtractJobService,
      DocumentExtractionLimitsConfiguration limitsConfiguration,
      KafkaTopicManager kafkaTopicManager,
      SecurityEscalator securityEscalator,
      DocumentUnderstandingClientProvider clientProvider
  ) {
    super(docExtractJobService, securityEscalator);
    this.kafkaTopicManager = kafkaTopicManager;
    this.limitsConfiguration = limitsConfiguration;
    this.clientProvider = clientProvider;
  }

  /**
   * Called for each message by onMessagesFailure in QueueManager; it marks that message's job as
   * ERROR.
   */
  @Override
  protected void onMessageFailure(PendingMessageToken message) {
    updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, message.getTalsatraJobId());
  }

  /**
   * Starts a document processing batch.
   * @param pendingMessages all records of type {@link PendingMessageToken} (the record value, not the full {@link org.apache.kafka.clients.consumer.ConsumerRecord})
   * @return number of messages processed.
   */
  @Override
  public int processMessages(List<PendingMessageToken> pendingMessages) {
    // The list must be non-empty, because get(0) supplies the vendor and processor id that every
    // later message is compared with.
    int maxNumberOfRequestsPerBatch = limitsConfiguration.getMaxNumberOfRequestsPerBatch();
    Vendor vendor = pendingMessages.get(0).getVendor();
    String processorId = pendingMessages.get(0).getProcessorId();
    // This count is what gets reported as consumed on every path except the retryable start error
    // below.
    int messagesProcessed = calculateMessagesProcessed(pendingMessages, maxNumberOfRequestsPerBatch, vendor,
        processorId);
    List<Long> jobIds = getFilteredJobIds(pendingMessages, maxNumberOfRequestsPerBatch, vendor, processorId);
    final DocumentUnderstandingClient client;
    try {
      // If no client can be built for the vendor, every filtered job is marked ERROR and the
      // messages still count as processed.
      client = clientProvider.get(vendor);
    } catch (DocExtractionGenericException e) {
      LOG.error("Unable to get document understanding client, vendor on message was {}", vendor, e);
      jobIds.forEach(jobId -> updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, jobId));
      return messagesProcessed;
    }
    // Jobs already in ERROR, without an input document, or already attached to a batch are dropped
    // here.
    Collection<DocExtractJob> docExtractJobs = getDocExtractJobs(jobIds);
    if (docExtractJobs.size() > 0) {
      JobsBatch jobsBatch = new JobsBatch(docExtractJobs, processorId);
      final ClientResponse<DocExtractBatch> clientResponse;
      // Ids come from the jobs that survived that filter, so only those jobs are later linked to
      // the batch or set to ERROR.
      List<Long> unstartedJobIds = docExtractJobs.stream().map(DocExtractJob::getId).collect(Collectors.toList());
      try {
        clientResponse = client.startBatch(jobsBatch);
        // Returning 0 reports that no message was consumed and leaves the jobs untouched, so the
        // same messages can be tried again.
        if (clientResponse.isRetryableError()) {
          LOG.warn("Received a retryable error when starting ocr batch. Batch will be retried next time the pending topic is polled");
          return 0;
        }
      } catch (DocExtractionException e) {
        LOG.error("Non retryable error when starting batch, marking all messages as processed and setting status to error", e);
        unstartedJobIds.forEach(job -> updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, job));

        DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR.recordBatchError(Vendor.GOOGLE.name());
        return messagesProcessed;
      }
      DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR.recordBatchSize(docExtractJobs.size(), Vendor.GOOGLE.name());
      sendBatch(client, unstartedJobIds, clientResponse);
    }
    // Also reached when no job survived the filter, in which case the messages are consumed
    // without starting a batch.
    return messagesProcessed;
  }

  /**
   * pendingMessages provided from kafka can have mismatching vendors or processor ids.
   * Only the job ids matching the vendor and processor id of the first message are kept.
   */
  private List<Long> getFilteredJobIds(List<PendingMessageToken> pendingMessages, int maxNumberOfRequestsPerBatch,
      Vendor vendor, String processorId) {
    // Truncates to the batch cap first, so the vendor and processor checks only look at messages
    // that could fit in one batch.
    pendingMessages = pendingMessages.stream().limit(maxNumberOfRequestsPerBatch).collect(Collectors.toList());

    Set<Vendor> vendors = pendingMessages
        .stream()
        .map(PendingMessageToken::getVendor)
        .collect(Collectors.toSet());
    // With mixed vendors, only the prefix up to the first message of another vendor is kept; for
    // example, vendors V,V,W,V stop at index 2, leaving the first two messages.
    if (vendors.size() > 1) {
      LOG.error("Different vendors found when attempting to process messages vendors={}", vendors);
      int index = 1;
      for (; index < pendingMessages.size() && vendor.equals(pendingMessages.get(index).getVendor()); index++) {}
      pendingMessages = pendingMessages.subList(0, index);
    }
    // Unlike the vendor step, this drops every message whose processor id differs, wherever it
    // sits in the list.
    pendingMessages = pendingMessages.stream().filter(pendingMessageToken ->
        Objects.equals(processorId, pendingMessageToken.getProcessorId()) ).collect(Collectors.toList());
    return pendingMessages.stream().map(PendingMessageToken::getTalsatraJobId).collect(Collectors.toList());
  }

  /**
   * Persists the batch the client started, links the jobs to the stored batch and publishes a
   * token on the poll topic.
   */
  private void sendBatch(DocumentUnderstandingClient client, List<Long> unstartedJobIds, ClientResponse<DocExtractBatch> clientResponse){
    DocExtractBatch batch = clientResponse.getResultObject();
    try {
      // Both database writes run as admin; the jobs are linked to the id of the batch returned by
      // createBatch, not to the client's object.
      securityEscalator.runAsAdmin(() -> {
        DocExtractBatch createdBatch = docExtractJobService.createBatch(batch);
        docExtractJobService.updateDocExtractJobsWithGoogleBatch(unstartedJobIds, createdBatch.getId());
      });
      // The token is built from the client's batch object and is sent only after both database
      // writes have returned.
      BatchMessageToken batchMessageToken = client.buildMessageTokenForBatch(batch);
      kafkaTopicManager.sendMessage(batchMessageToken, "DOC_EXTRACT_POLL_TOPIC");
    } catch (Exception e) {
      LOG.error("Unable to send batch message to kafka", e);
      unstartedJobIds.forEach(job -> updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, job));
      if (batch != null && batch.getId() != null) {
        securityEscalator.runAsAdmin(() -> {
          docExtractJobService.completeBatchById(batch.getId());
        });
      }
    }
  }

  /**
   * Pending messages potentially can be concurrent send events before they get ingested into kafka
   * So we verify there was actually no start event
   */
  private Collection<DocExtractJob> getDocExtractJobs(List<Long> jobIds) {
    // Reloads the jobs as admin and keeps those that have an input document, are not in ERROR and
    // have no batch yet, so a job already started by a concurrent message is skipped.
    Collection<DocExtractJob> docExtractJobs = securityEscalator.runAsAdmin(() -> docExtractJobService.getLazy(jobIds));
    return docExtractJobs.stream().filter(docExtractJob ->
        !OcrOperationStatus.ERROR.equals(docExtractJob.getJobStatus())
        && !Objects.isNull(docExtractJob.getGoogleInputDocument())
        && Objects.isNull(docExtractJob.getGoogleInputDocument().getBatch()))
            .collect(Collectors.toList());
  }

  /**
   * Counts from index 1 while both vendor and processor id match the first message, then caps the
   * count at the batch limit; for example, processor ids p,p,q with cap 10 give 2, and five
   * matching messages with cap 3 give 3.
   */
  private int calculateMessagesProcessed(List<PendingMessageToken> pendingMessages, int maxNumberOfRequestsPerBatch, Vendor vendor, String processorId) {
    // calculate messages processed if kafka sent events with different vendors or processorIds
    int messagesProcessed = 1;
    for(; messagesProcessed < pendingMessages.size() && Objects.equals(processorId, pendingMessages.get(messagesProcessed).getProcessorId())
        && Objects.equals(vendor, pendingMessages.get(messagesProcessed).getVendor()); messagesProcessed++) {}
    messagesProcessed = Math.min(messagesProcessed, maxNumberOfRequestsPerBatch);
    return messagesProcessed;
  }

  /**
   * Returns zero while too many batches are in flight; otherwise it counts records until the batch
   * cap of non-null records is reached.
   */
  @Override
  public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
    if (!areBatchSlotsAvailable()) {
      return 0;
    }
    int batchSize = limitsConfiguration.getMaxNumberOfRequestsPerBatch();
    RecordCountAggregator aggregator = new RecordCountAggregator(batchSize);
    Iterator<ConsumerRecord<Void, byte[]>> iterator = records.iterator();
    // The cap is tested before each record, so nulls are counted but never end the loop; with cap
    // 2 and records r,null,r,r, the loop takes r,null,r and returns 3.
    while (iterator.hasNext() && aggregator.withinBatchSize()) {
      aggregator.aggregate(iterator.next());
    }
    return aggregator.getTotalRecordsAggregated();
  }

  /**
   * Makes sure we count null records not towards total size of batch.
   */
  private static class RecordCountAggregator {

    private final int limit;
    int numberOfNulls;
    int numberOfNonNulls;

    public RecordCountAggregator(int limit) {
      this.limit = limit;
      this.numberOfNulls = 0;
      this.numberOfNonNulls = 0;
    }

    public RecordCountAggregator aggregate(ConsumerRecord<Void, byte[]> record) {
      if (record == null) {
        numberOfNulls++;
      } else {
        numberOfNonNulls++;
      }
      return this;
    }

    /**
     * Only non-null records count toward the limit.
     */
    public boolean withinBatchSize() {
      return numberOfNonNulls < limit;
    }

    /**
     * Nulls are included because they still hold places in the polled list.
     */
    public int getTotalRecordsAggregated() {
      return numberOfNonNulls + numberOfNulls;
    }
  }

  /**
   * Compares the stored in-flight batch count, read as admin, with the configured limit; an equal
   * count means no slot is free.
   */
  private boolean areBatchSlotsAvailable() {
    int inProgressBatchCount = securityEscalator.runAsAdmin(docExtractJobService::getInFlightBatchCount);
    int concurrentBatchLimit = limitsConfiguration.getMaxNumberOfConcurrentBatches();
    return inProgressBatchCount < concurrentBatchLimit;
  }
}
