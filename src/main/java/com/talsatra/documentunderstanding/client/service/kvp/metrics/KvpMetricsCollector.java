package com.talsatra.documentunderstanding.client.service.kvp.metrics;

public interface KvpMetricsCollector {
  /**
   * Counts a KVP prediction response as a success (status 200) or as an error (any other status).
   *
   * @param statusCode HTTP status code
   */
  void recordResponseCount(int statusCode);

  /**
   * Records the time in seconds taken from submitting a KVP request to receiving a response.
   * Time is bucketed by Prometheus from 0.05 seconds to 1 minute.
   *
   * @param statusCode           HTTP status code
   * @param durationInMilliSeconds Duration from making request to KVP app to receiving a response
   *                               in milliseconds
   */
  void recordPredictionDuration(int statusCode, long durationInMilliSeconds);

  /**
   * Counts an unexpected error that stopped a prediction from completing. This is separate from
   * the error response count, which counts responses with an HTTP status code other than 200.
   */
  void recordUnexpectedErrorDuringPrediction();
}
