/*
 * Binds the pending topic name to the handler that converts PendingMessageToken values to and from
 * Kafka bytes; the constructor is protected, so only this package or subclasses can create
 * instances.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaMessageHandler;
import com.talsatra.kafka.RegisteredKafkaTopic;

public class PendingKafkaTopic implements RegisteredKafkaTopic<PendingMessageToken> {

  public static final String DOC_EXTRACT_PENDING_TOPIC = "DOC_EXTRACT_PENDING_TOPIC";

  private final KafkaMessageHandler<PendingMessageToken> messageHandler;

  protected PendingKafkaTopic(final PendingMessageHandler pendingMessageHandler) {
    messageHandler = pendingMessageHandler;
  }

  @Override
  public String getTopicName() {
    return DOC_EXTRACT_PENDING_TOPIC;
  }

  @Override
  public KafkaMessageHandler<PendingMessageToken> getMessageHandler() {
    return messageHandler;
  }

}
