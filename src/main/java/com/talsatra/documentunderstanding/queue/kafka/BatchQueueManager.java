/*
 * Polls the vendor for the status of a batch job, one token at a time. It gets a client for the
 * token's vendor and asks for the job status. On COMPLETE it sends one download message per job in
 * the batch and marks the batch complete. On IN_PROGRESS it leaves the token unhandled unless the
 * batch has outlived the vendor processing limit, and in that case every job is set to ERROR. Any
 * other status goes through the failure path. Results are 1 for handled and 0 for not. Every
 * database call runs through securityEscalator.runAsAdmin.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollector;
import com.talsatra.kafka.KafkaTopicManager;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.common.monitoring.Stopwatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.security.auth.SecurityEscalator;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchQueueManager extends OffsetQueueManager<BatchMessageToken> {
    // The max number of messages that are polled from the batch topic and processed at once
    static final int MAX_NUM_POLLED_MESSAGES_FROM_BATCH_TOPIC = 1;

    private static final Logger LOG = LoggerFactory.getLogger(BatchQueueManager.class);

    private final KafkaTopicManager kafkaTopicManager;
    private final DocExtractKafkaMetricsCollector metricsCollector;
    private final DocumentUnderstandingClientProvider documentUnderstandingClientProvider;
    private final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration;

    // This is the time that must elapse between a message being sent and when it can be read
    static final Duration RECORD_PAUSE_TIME = Duration.of(30, ChronoUnit.SECONDS);


    public BatchQueueManager(DocExtractJobService docExtractJobService, KafkaTopicManager kafkaTopicManager, SecurityEscalator securityEscalator, DocExtractKafkaMetricsCollector metricsCollector, DocumentUnderstandingClientProvider documentUnderstandingClientProvider, DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration) {
        super(docExtractJobService, securityEscalator);
        this.kafkaTopicManager = kafkaTopicManager;
        this.metricsCollector = metricsCollector;
        this.documentUnderstandingClientProvider = documentUnderstandingClientProvider;
        this.documentExtractionLimitsConfiguration = documentExtractionLimitsConfiguration;
    }

    /**
     * Resolves the batch, records the retry count as a poll-count metric, then sets every job to
     * ERROR and completes the batch. Any exception, including failure to resolve the batch, is
     * logged and not rethrown.
     */
    @Override
    protected void onMessageFailure(BatchMessageToken message) {
        // Stays -1 when resolving the batch fails, so the log still has a value.
        Long batchId = -1L; //Invalid batch id
        try {
            batchId = getBatchId(message);
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.query.error.pollCount",
                    message.getRetryCount());
            metricsCollector.recordStatusRetries(message.getRetryCount(), BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC);
            completeBatchWithJobStatusInDb(OcrOperationStatus.ERROR, batchId);

        } catch (Exception e) {
            LOG.warn("Document Extraction: Failed change the job status to {} for batch [" + message.getVendorJobId() + "] with id {}.",
                    OcrOperationStatus.ERROR, batchId, e);
        }
    }

    /**
     * Jobs are updated before the batch is marked complete. An empty job list just completes the
     * batch.
     */
    void completeBatchWithJobStatusInDb(OcrOperationStatus status, Long batchId) {
        List<DocExtractJob> jobs = securityEscalator.runAsAdmin(() -> docExtractJobService.listJobsByBatch(batchId));
        jobs.forEach(job -> this.updateDocExtractJobStatusInDb(status, job.getId()));

        securityEscalator.runAsAdmin(() -> {
            docExtractJobService.completeBatchById(batchId);
        });
    }

    /**
     * Only the first token is read, which matches the one-message poll limit, so the list must be
     * non-empty. If no client can be built, the result is 0 and nothing is marked handled.
     */
    @Override
    public int processMessages(List<BatchMessageToken> messages) {
        // There will only ever be 1 batch message in this topic at a time
        BatchMessageToken messageToken = messages.get(0);
        Optional<DocumentUnderstandingClient> optionalClient = getClient(messageToken.getVendor());
        return optionalClient
                .map(documentUnderstandingClient -> processMessage(messageToken, documentUnderstandingClient))
                .orElse(0);
    }

    private int processMessage(BatchMessageToken messageToken, DocumentUnderstandingClient client) {
        // A retryable client error or an IOException comes back here as IN_PROGRESS, so it is
        // treated as still running and not as a failure.
        OcrOperationStatus status = this.getOperationStatus(messageToken, client);

        switch (status) {
            case COMPLETE:
                if (processMessageWithCompleteStatus(messageToken)) {
                    // The retry count is recorded as the number of polls the batch needed to
                    // complete.
                    metricsCollector.recordStatusRetries(messageToken.getRetryCount(), BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC);
                    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.query.complete.pollCount",
                            messageToken.getRetryCount());
                    return 1;
                } else {
                    return 0;
                }
            case IN_PROGRESS:
                Long batchId = getBatchId(messageToken);
                // Example: with a 600 s limit, tokens at retry 20 or lower return false without
                // reading the database.
                if (hasBatchExpired(batchId, messageToken.getRetryCount())) {
                    LOG.warn("Document Extraction: Expiring batch [{}]", batchId);
                    metricsCollector.recordStatusRetries(messageToken.getRetryCount(), BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC);
                    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.query.error.jobTimeout");
                    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.query.error.pollCount",
                            messageToken.getRetryCount());

                    // An expired batch is ended as ERROR and counted as handled.
                    this.completeBatchWithJobStatusInDb(OcrOperationStatus.ERROR, batchId);
                    return 1;
                }
                // A running batch that has not expired counts as not handled.
                return 0;
            // Any status other than COMPLETE or IN_PROGRESS ends the batch as ERROR.
            default:
                this.onMessageFailure(messageToken);
                return 1;
        }
    }

    /**
     * Finds the batch by id when the token has one, otherwise the latest batch for the vendor job.
     * Each job gets a download message built from its vendor, the batch's Google job id and the
     * job id. A failed send marks only that job ERROR, and the loop goes on.
     */
    private boolean processMessageWithCompleteStatus(BatchMessageToken messageToken) {
        GoogleBatch batch = securityEscalator.runAsAdmin(() -> {
            if (messageToken.getBatchId() != null) {
                return docExtractJobService.getBatchById(messageToken.getBatchId());
            }
            return docExtractJobService.getLatestBatchByVendorJobId(messageToken.getVendorJobId());
        });
        List<DocExtractJob> jobsInBatch = securityEscalator.runAsAdmin(() -> {
            return docExtractJobService.listJobsByBatch(batch.getId());
        });

        for (DocExtractJob docExtractJob : jobsInBatch) {
            //for each job, enqueue a download message for the final extraction step
            DownloadMessageToken downloadMessageToken = new DownloadMessageToken(docExtractJob.getVendor(),
                    batch.getGoogleJobId(), docExtractJob.getId());
            try {
                kafkaTopicManager.sendMessage(downloadMessageToken, "DOC_EXTRACT_DOWNLOAD_TOPIC");
            } catch (Exception e) {
                String errorMessage = String.format("Unable to send a Download message to kafka for id: %d", docExtractJob.getId());
                LOG.error(errorMessage, e);
                this.updateDocExtractJobStatusInDb(OcrOperationStatus.ERROR, docExtractJob.getId());
            }
        }
        // The batch is completed even when some download sends failed.
        securityEscalator.runAsAdmin(() -> {
            docExtractJobService.completeBatchById(batch.getId());
        });
        return true;
    }

    /**
     * Any exception from the provider becomes an empty Optional, which processMessages turns into
     * 0.
     */
    private Optional<DocumentUnderstandingClient> getClient(Vendor vendor) {
        try {
            return Optional.of(documentUnderstandingClientProvider.get(vendor));
        } catch (Exception e) {
            LOG.warn("Document Extraction: Apparent misconfiguration of AI provider, or provider is unavailable", e);
            return Optional.empty();
        }
    }

    /**
     * Latency is recorded only when getJobStatus returns. An IOException skips the metric and
     * reports IN_PROGRESS, and any other exception propagates.
     */
    private OcrOperationStatus getOperationStatus(BatchMessageToken message, DocumentUnderstandingClient client) {
        try {
            final Stopwatch stopwatch = new Stopwatch();
            final ClientResponse<OcrOperationStatus> statusResponse = client.getJobStatus(message.getVendorJobId());
            metricsCollector.recordQueryStatusLatency(stopwatch, BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC);

            // Return whatever the status operation result was
            // If there is any kind of retryable error, return in_progress to prompt another query
            if (statusResponse.isRetryableError()) {
                return OcrOperationStatus.IN_PROGRESS;
            }

            return statusResponse.getResultObject();
        } catch (IOException e) {
            LOG.warn(String.format("Document Extraction: Unexpected error getting job status for vendor job : %s", message.getVendorJobId()), e);
            return OcrOperationStatus.IN_PROGRESS;
        }
    }

    @Override
    protected int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
        final Instant nowInstant = Instant.now();

        // We return the number of records before the first record that is not ready
        final int indexOfFirstItemAfterCutoff = Iterables.indexOf(records, record -> record != null && recordIsNotReadyToProcess(nowInstant, record));

        // Null records never match the predicate, so they count as ready. Example: now = 100 s and
        // timestamps 60 s, 65 s, 80 s give a cutoff of 70 s, so the third record is the first not
        // ready and 2 is returned. An empty list gives 0.
        return indexOfFirstItemAfterCutoff == -1 ? records.size() : indexOfFirstItemAfterCutoff;
    }

    /**
     * A record is ready only once it is at least 30 s old; one exactly at the cutoff is ready.
     */
    private boolean recordIsNotReadyToProcess(Instant nowInstant, ConsumerRecord<Void, byte[]> record) {
        return nowInstant.minus(RECORD_PAUSE_TIME).isBefore(Instant.ofEpochMilli(record.timestamp()));
    }

    /**
     * When batchId is null, the batch is looked up as admin by vendor job id.
     */
    private Long getBatchId(BatchMessageToken messageToken) {
        Long batchId = messageToken.getBatchId();
        if (batchId == null) {
            // Messages without a batch ID are resolved through the latest batch for the vendor job
            GoogleBatch batch = securityEscalator.runAsAdmin(() -> docExtractJobService.getLatestBatchByVendorJobId(messageToken.getVendorJobId()));
            batchId = batch.getId();
        }
        return batchId;
    }

    /**
     * The database is read only after ceil(maxTime / 30) retries. Example: a 45 s limit gives
     * ceil(1.5) = 2, so retries 1 and 2 return false without a database read.
     */
    private boolean hasBatchExpired(Long batchId, int currentRetryCount) {
        final int maxTimeSeconds = documentExtractionLimitsConfiguration.getMaxVendorProcessingTimeSeconds();

        // Only query the DB for the create time once enough retries have passed to possibly exceed the max processing time
        final int numberOfRetriesBeforeChecking = (int) Math.ceil((double) maxTimeSeconds / RECORD_PAUSE_TIME.getSeconds());
        if (currentRetryCount <= numberOfRetriesBeforeChecking) {
            return false;
        }

        final Duration maxDuration = Duration.ofSeconds(maxTimeSeconds);
        final Long createTime = securityEscalator.runAsAdmin(() -> docExtractJobService.getBatchCreateTime(batchId));

        // With no create time there is no way to measure age, so the batch is expired and not
        // polled forever.
        if (createTime == null) {
            LOG.error("Document Extraction: Expiring batch due to inability to find a create time for batch [{}]", batchId);
            return true;
        }

        final Instant maxDurationBeforeNow = Instant.now().minus(maxDuration);

        // A batch whose create time is exactly maxDuration ago counts as expired, because
        // compareTo returns 0 and 0 >= 0.
        return maxDurationBeforeNow.compareTo(Instant.ofEpochMilli(createTime)) >= 0;
    }
}
