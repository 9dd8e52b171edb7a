// Stand-in for the host platform's topic registration: each bean of this type names a topic and its message handler.
package com.talsatra.kafka;

public interface RegisteredKafkaTopic<T> {
  String getTopicName();

  KafkaMessageHandler<T> getMessageHandler();
}
