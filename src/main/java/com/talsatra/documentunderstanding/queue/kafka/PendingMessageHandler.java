/*
 * Converts pending tokens to Kafka message bytes and back through MessageTokenSerializer. Outgoing
 * tokens become JSON encoded as UTF-8, and incoming bytes are parsed as JSON into a
 * PendingMessageToken.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaMessageHandler;

import java.nio.charset.StandardCharsets;

public class PendingMessageHandler implements KafkaMessageHandler<PendingMessageToken> {

  private final MessageTokenSerializer messageTokenSerializer;

  public PendingMessageHandler(final MessageTokenSerializer messageTokenSerializer) {
    this.messageTokenSerializer = messageTokenSerializer;
  }

  @Override
  public byte[] toKafkaMessageValue(PendingMessageToken obj) {
    return messageTokenSerializer.toJson(obj).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public PendingMessageToken fromKafkaMessageValue(byte[] value) {
    return messageTokenSerializer.fromJson(value, PendingMessageToken.class);
  }

  @Override
  public Class<?> getSupportedMessageType() {
    return PendingMessageToken.class;
  }
}
