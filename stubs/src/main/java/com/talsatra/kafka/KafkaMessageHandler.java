// Stand-in for the host platform's Kafka message handler: turns a topic's messages into record values and back.
package com.talsatra.kafka;

public interface KafkaMessageHandler<T> {
  byte[] toKafkaMessageValue(T message);

  T fromKafkaMessageValue(byte[] value);

  Class<?> getSupportedMessageType();
}
