// Stand-in for the host platform's Kafka Spring configuration: provides the in-memory KafkaTopicManager.
package com.talsatra.kafka;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaInAeSpringConfig {
  @Bean
  public KafkaTopicManager kafkaTopicManager(ObjectProvider<RegisteredKafkaTopic<?>> registeredTopics) {
    return new KafkaTopicManager(registeredTopics);
  }
}
