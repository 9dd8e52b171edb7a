// Stand-in for the host platform's Kafka consumer callback, driven by KafkaTopicManager's consumer threads.
package com.talsatra.kafka;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface KafkaConsumerProcessor<T> {
  int DEFAULT_TIME_TO_PAUSE_MS = 1000;

  /** Processes the decoded messages and returns how many of them, from the head of the list, to commit. */
  int processMessages(List<T> messages);

  /** Called with messages that kept failing; they are committed afterwards. */
  void onDeadLetteringDataItems(List<T> messages);

  Class<T> getSupportedMessageType();

  /** How many of the polled records, from the head of the list, to decode and process now. */
  int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records);

  /** Milliseconds to wait before polling again when getNumberOfRecordsToProcess answered 0. */
  default int timeToPauseOnEmptyProcessList(List<ConsumerRecord<Void, byte[]>> records) {
    return DEFAULT_TIME_TO_PAUSE_MS;
  }
}
