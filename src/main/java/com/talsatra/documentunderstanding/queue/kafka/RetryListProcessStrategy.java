/*
 * Feeds a whole list of download messages to a list queue manager. The messages the manager hands
 * back are put onto the download topic again with a raised retry count. The return value is the
 * number of messages treated as consumed.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaTopicManager;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This class is used when the topic consumes in batches but the producer is still per document
 */
public class RetryListProcessStrategy {
  private static final Logger LOG = LoggerFactory.getLogger(RetryListProcessStrategy.class);
  private final ListQueueManager<DownloadMessageToken> queueManager;
  private final KafkaTopicManager kafkaTopicManager;

  public RetryListProcessStrategy(ListQueueManager<DownloadMessageToken> queueManager, KafkaTopicManager kafkaTopicManager) {
    this.queueManager = queueManager;
    this.kafkaTopicManager = kafkaTopicManager;
  }

  public int processMessages(List<DownloadMessageToken> messages) {
    //filter null messages - queue manager will only consider non null messages
    List<DownloadMessageToken> filteredMessages = messages.stream().filter(Objects::nonNull).collect(Collectors.toList());
    // Nulls are dropped before the call, so the queue manager sees only real tokens.
    List<DownloadMessageToken> retryableMessages = queueManager.processMessages(filteredMessages);

    if (retryableMessages != null && !retryableMessages.isEmpty()) {
      for (DownloadMessageToken messageToken : retryableMessages) {
        // The count is raised before the resend so that the requeued copy carries it.
        messageToken.incrementRetryCount();
        try {
          kafkaTopicManager.sendMessage(messageToken, "DOC_EXTRACT_DOWNLOAD_TOPIC");
        } catch (Exception e) {
          LOG.warn("Document Extraction: Unable to requeue messages with kafka, falling back", e);
          // A failed resend reports zero consumed, although tokens resent before the failure have
          // already been published.
          return 0;
        }
      }
    }
    // Counts the original list, nulls included.
    return messages.size();
  }
}
