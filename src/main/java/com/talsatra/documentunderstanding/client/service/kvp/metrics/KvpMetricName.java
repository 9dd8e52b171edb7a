/*
 * Maps each KVP metric to the fixed name string that KvpMetricsCollectorImpl passes when it builds
 * its counters and histograms, so changing a string here changes the exported metric name.
 */
package com.talsatra.documentunderstanding.client.service.kvp.metrics;

public enum KvpMetricName {
  SUCCESS_RESPONSE_COUNT("success_response_counter"),
  ERROR_RESPONSE_COUNT("error_response_counter"),
  UNEXPECTED_ERROR_COUNT("unexpected_error_counter"),
  PREDICTION_DURATION("prediction_duration_seconds"),
  ERROR_PREDICTION_DURATION("error_prediction_duration_seconds");

  private final String metricName;

  KvpMetricName(String metricName) {
    this.metricName = metricName;
  }

  public String getMetricName() {
    return metricName;
  }
}
