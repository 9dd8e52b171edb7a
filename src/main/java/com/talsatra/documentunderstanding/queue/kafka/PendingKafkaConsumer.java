/*
 * Consumes the pending topic. It registers itself with the topic manager at construction and
 * delegates message processing, record counting and failure handling to PendingQueueManager. When
 * a poll yields nothing to process, it computes how long to pause from the age of the first
 * non-null record.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollectorImpl;
import com.talsatra.kafka.KafkaConsumerProcessor;
import com.talsatra.kafka.KafkaTopicManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingKafkaConsumer implements KafkaConsumerProcessor<PendingMessageToken> {

  private static final Logger LOG = LoggerFactory.getLogger(PendingKafkaConsumer.class);

  private static final String DOC_EXTRACT_PENDING_CONSUMER_GROUP = "DOC_EXTRACT_PENDING_CONSUMER_GROUP";

  /**
   * A window measured from a record's timestamp; timeToPauseOnEmptyProcessList adds whatever is
   * left of it to the minimum pause.
   */
  private static final Duration TIME_TO_PAUSE_PER_RECORD = Duration.of(30, ChronoUnit.SECONDS);
  @VisibleForTesting
  static final int MINIMUM_TIME_TO_PAUSE = 2_000;

  private final PendingQueueManager pendingQueueManager;


  public PendingKafkaConsumer(DocumentExtractionLimitsConfiguration limitsConfiguration,
                              KafkaMonitoringConfiguration kafkaMonitoringConfiguration,
                              PendingQueueManager pendingQueueManager,
                              KafkaTopicManager kafkaTopicManager) {
    this.pendingQueueManager = pendingQueueManager;

    // Registration happens once, in the constructor. The high-water marks are passed as method
    // references, so the configuration getters are called whenever the limits are read rather than
    // once here.
    kafkaTopicManager.registerQueueConsumer(
      PendingKafkaTopic.DOC_EXTRACT_PENDING_TOPIC,
      PendingKafkaTopic.DOC_EXTRACT_PENDING_TOPIC,
      limitsConfiguration.getMaxNumberOfPolledRecordsFromPending(),
      kafkaMonitoringConfiguration::getPendingTopicCountHighWaterMark,
      kafkaMonitoringConfiguration::getPendingTopicCurrentProcessingTimeHighWaterMarkMs,
      DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR,
      this,
      DOC_EXTRACT_PENDING_CONSUMER_GROUP);
  }

  @Override
  public int processMessages(List<PendingMessageToken> messages) {
    return pendingQueueManager.processMessages(messages);
  }

  @Override
  public void onDeadLetteringDataItems(List<PendingMessageToken> dataItems) {
    // Exceptions from onMessagesFailure are caught and only logged, so a failure while handling
    // dead letters does not propagate to the caller.
    try {
      LOG.warn("Document Extraction: Kafka failed to process messages and is committing {} messages to unblock the queue",
        dataItems.size());
      pendingQueueManager.onMessagesFailure(dataItems);
    } catch (Exception e) {
      LOG.warn("Document Extraction: Failed to process the {} errored PendingMessageToken messages", dataItems.size(), e);
    }
  }

  @Override
  public Class<PendingMessageToken> getSupportedMessageType() {
    return PendingMessageToken.class;
  }

  @Override
  public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
    return pendingQueueManager.getNumberOfRecordsToProcess(records);
  }

  @Override
  public int timeToPauseOnEmptyProcessList(List<ConsumerRecord<Void, byte[]>> records) {
    // Pause longer while the first record is younger than TIME_TO_PAUSE_PER_RECORD,
    // adding the time it still has left to the minimum pause.
    final int firstNonNullIndex = Iterables.indexOf(records, Objects::nonNull);
    // With an empty list or only null entries, indexOf returns -1 and the minimum pause of 2,000
    // ms is used.
    if (firstNonNullIndex != -1) {
      final ConsumerRecord<Void, byte[]> consumerRecord = records.get(firstNonNullIndex);
      final long timeSinceLastUpdate = System.currentTimeMillis() - consumerRecord.timestamp();
      // Example: a record stamped 10,000 ms ago leaves 30,000 − 10,000 = 20,000 ms, so the pause
      // is 22,000 ms. A record 45,000 ms old leaves a negative value, and the pause stays 2,000
      // ms.
      final long timeRemainingInPoll = TIME_TO_PAUSE_PER_RECORD.toMillis() - timeSinceLastUpdate;
      if (timeRemainingInPoll > 0) {
        return MINIMUM_TIME_TO_PAUSE + (int) timeRemainingInPoll;
      }
    }
    return MINIMUM_TIME_TO_PAUSE;
  }
}
