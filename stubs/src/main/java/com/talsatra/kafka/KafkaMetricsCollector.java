// Stand-in for the host platform's Kafka consumer metrics callback.
package com.talsatra.kafka;

import com.appiancorp.common.monitoring.Stopwatch;

public interface KafkaMetricsCollector {
  void incrementConsumerRecreation(String topicName);

  double recordLatency(Stopwatch stopwatch, String topicName);

  double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName);

  void recordNumberInQueueMetric(long numberInQueue, String topicName);
}
