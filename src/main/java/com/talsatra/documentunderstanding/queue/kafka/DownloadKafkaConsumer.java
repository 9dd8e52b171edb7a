/*
 * Consumes the download topic in batches on behalf of the topic manager it registers with in its
 * constructor. For each poll, getNumberOfRecordsToProcess lets the download manager decide how
 * many raw records to take. processMessages then hands the decoded tokens to the retry strategy.
 * Items the topic manager gives up on arrive in onDeadLetteringDataItems, which logs a warning and
 * reports them as failed to the same download manager.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollectorImpl;
import com.talsatra.kafka.KafkaConsumerProcessor;
import com.talsatra.kafka.KafkaTopicManager;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadKafkaConsumer implements KafkaConsumerProcessor<DownloadMessageToken> {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadKafkaConsumer.class);
    /**
     * Consumer group name passed at registration; it is distinct from the topic name.
     */
    private static final String DOC_EXTRACT_DOWNLOAD_CONSUMER_GROUP = "DOC_EXTRACT_DOWNLOAD_CONSUMER_GROUP";
    private final DownloadQueueManager downloadQueueManager;
    private final RetryListProcessStrategy retryListProcessStrategy;


    public DownloadKafkaConsumer(final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration,
                                 final KafkaMonitoringConfiguration kafkaMonitoringConfiguration,
                                 final RetryListProcessStrategy retryListProcessStrategy,
                                 final DownloadQueueManager downloadQueueManager,
                                 final KafkaTopicManager kafkaTopicManager)
    {
        // Both fields are set before registering, because registration passes this and the topic
        // manager may call back into the consumer.
        this.downloadQueueManager = downloadQueueManager;
        this.retryListProcessStrategy = retryListProcessStrategy;
        // The topic constant is passed twice. Concurrency comes from the maximum concurrent
        // downloads limit. The two high-water marks go in as suppliers, so later changes to the
        // monitoring configuration are seen.
        kafkaTopicManager.registerQueueConsumer(DownloadKafkaTopic.DOC_EXTRACT_DOWNLOAD_TOPIC,
                DownloadKafkaTopic.DOC_EXTRACT_DOWNLOAD_TOPIC,
                documentExtractionLimitsConfiguration.getMaximumConcurrentDownloads(),
                kafkaMonitoringConfiguration::getDownloadTopicCountHighWaterMark,
                kafkaMonitoringConfiguration::getDownloadTopicCurrentProcessingTimeHighWaterMarkMs,
                DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR, this,
                DOC_EXTRACT_DOWNLOAD_CONSUMER_GROUP);
    }

    @Override
    public int processMessages(List<DownloadMessageToken> messages)
    {
        // Returns whatever count the retry strategy reports for the batch.
        return retryListProcessStrategy.processMessages(messages);
    }

    @Override
    public void onDeadLetteringDataItems(final List<DownloadMessageToken> dataItems)
    {
        // The warning logs only the item count, not the tokens.
        LOG.warn("Document Extraction: Kafka failed to process Download Document Extraction messages and is committing {} messages to unblock the queue", dataItems.size());
        downloadQueueManager.onMessagesFailure(dataItems);
    }

    @Override
    public Class<DownloadMessageToken> getSupportedMessageType()
    {
        return DownloadMessageToken.class;
    }

    @Override
    public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records)
    {
        // Records are still raw bytes with Void keys here, so the manager decides before any token
        // is decoded.
        return this.downloadQueueManager.getNumberOfRecordsToProcess(records);
    }
}
