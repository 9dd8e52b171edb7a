/*
 * Feeds messages one at a time to an offset queue manager. Each message it reports as unprocessed
 * gets its retry count raised and is requeued on the configured topic. The result tells the caller
 * how many leading messages are settled.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaTopicManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This class is used when the topic consumes in single messages.
 */
public class RetryOffsetProcessStrategy<T extends RetryableToken> {
  private static final Logger LOG = LoggerFactory.getLogger(RetryOffsetProcessStrategy.class);
  private final OffsetQueueManager<T> queueManager;
  private final KafkaTopicManager kafkaTopicManager;
  private final String topicName;

  public RetryOffsetProcessStrategy(OffsetQueueManager<T> queueManager, KafkaTopicManager kafkaTopicManager, String topicName) {
    this.queueManager = queueManager;
    this.kafkaTopicManager = kafkaTopicManager;
    this.topicName = topicName;
  }

  public int processMessages(List<T> messages) {
    List<Integer> sortedIndicesToResend = new ArrayList<>();

    for (int i = 0; i < messages.size(); i++) {
      //filter null messages - queue manager will only consider non null messages
      T messageToken = messages.get(i);
      if (messageToken != null) {
        // A count of 0 from a single-message call means the message was not consumed, as the
        // pending manager reports on a retryable start error.
        int processedCount = queueManager.processMessages(Collections.singletonList(messageToken));
        if (processedCount == 0) {
          messageToken.incrementRetryCount();
          sortedIndicesToResend.add(i);
        }
      }
    }

    // Resends go in ascending index order, so when one fails, every earlier requeue has already
    // been sent.
    for (Integer itemIndex : sortedIndicesToResend) {
      try {
        kafkaTopicManager.sendMessage(messages.get(itemIndex), topicName);
      } catch (Exception e) {
        LOG.warn("Document Extraction: Unable to requeue messages with kafka, falling back", e);
        // Returns the failed message's index, which equals the number of messages ahead of it; for
        // example, with failures at 1 and 3 and a failed resend of 3, the result is 3.
        return itemIndex;
      }
    }
    // Counts the whole list, nulls included.
    return messages.size();
  }
}
