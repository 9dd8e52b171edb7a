/*
 * Consumes batch tokens from DOC_EXTRACT_POLL_TOPIC. The constructor registers this object with
 * the topic manager as that topic's consumer, in its own consumer group, fetching at most one
 * message per poll. Processing goes through a retry strategy that wraps BatchQueueManager, and
 * dead-lettered tokens go to the manager's failure handling. The manager also decides how many
 * polled records are old enough to handle; when none are, the consumer works out a pause from the
 * first non-null record's timestamp.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollectorImpl;
import com.talsatra.kafka.KafkaConsumerProcessor;
import com.talsatra.kafka.KafkaTopicManager;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class BatchKafkaConsumer implements KafkaConsumerProcessor<BatchMessageToken> {
    private static final String DOC_EXTRACT_POLL_CONSUMER_GROUP = "DOC_EXTRACT_POLL_CONSUMER_GROUP";

    // Minimum time in milliseconds to pause when none of the polled records are ready to process
    static final int MINIMUM_TIME_TO_PAUSE = 2000;

    private final BatchQueueManager batchQueueManager;
    private final RetryOffsetProcessStrategy<BatchMessageToken> retryOffsetProcessStrategy;

    public BatchKafkaConsumer(KafkaMonitoringConfiguration kafkaMonitoringConfiguration, BatchQueueManager batchQueueManager, KafkaTopicManager kafkaTopicManager) {
        this.batchQueueManager = batchQueueManager;
        // The strategy shares the same manager, so processing results come from
        // BatchQueueManager.processMessages.
        this.retryOffsetProcessStrategy = new RetryOffsetProcessStrategy<>(batchQueueManager, kafkaTopicManager, BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC);
        // Registers itself to say that it is consuming DOC_EXTRACT_POLL_TOPIC
        kafkaTopicManager.registerQueueConsumer(
                BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC,
                BatchKafkaTopic.DOC_EXTRACT_POLL_TOPIC,
                BatchQueueManager.MAX_NUM_POLLED_MESSAGES_FROM_BATCH_TOPIC,
                kafkaMonitoringConfiguration::getBatchTopicCountHighWaterMark,
                kafkaMonitoringConfiguration::getBatchTopicCurrentProcessingTimeHighWaterMarkMs,
                DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR,
                this,
                DOC_EXTRACT_POLL_CONSUMER_GROUP
        );
    }

    @Override
    public int processMessages(List<BatchMessageToken> messages) {
        return retryOffsetProcessStrategy.processMessages(messages);
    }

    @Override
    public void onDeadLetteringDataItems(List<BatchMessageToken> messages) {
        this.batchQueueManager.onMessagesFailure(messages);
    }

    @Override
    public Class<BatchMessageToken> getSupportedMessageType() {
        return BatchMessageToken.class;
    }

    @Override
    public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
        return this.batchQueueManager.getNumberOfRecordsToProcess(records);
    }

    /**
     * Pauses for the minimum plus whatever is left of the first non-null record's
     * RECORD_PAUSE_TIME. Example: a record written 10000 ms ago leaves 30000 - 10000 = 20000 ms,
     * so the pause is 22000 ms. An empty or all-null list, or a record older than 30 s, gives 2000
     * ms.
     */
    @Override
    public int timeToPauseOnEmptyProcessList(List<ConsumerRecord<Void, byte[]>> records) {
        int firstNonNullIndex = Iterables.indexOf(records, Objects::nonNull);

        if (firstNonNullIndex != -1) {
            // A record timestamp ahead of the local clock makes this negative, so the remaining
            // time can exceed the full 30 s.
            long timeSinceLastUpdate = System.currentTimeMillis() - records.get(firstNonNullIndex).timestamp();
            long timeRemainingInPoll = BatchQueueManager.RECORD_PAUSE_TIME.toMillis() - timeSinceLastUpdate;
            if (timeRemainingInPoll > 0) {
                return MINIMUM_TIME_TO_PAUSE + (int) timeRemainingInPoll;
            }
        }
        return MINIMUM_TIME_TO_PAUSE;
    }
}
