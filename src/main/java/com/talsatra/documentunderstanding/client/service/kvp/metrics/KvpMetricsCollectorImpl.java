/*
 * Records KVP prediction outcomes as Prometheus metrics. Three counters and two histograms are
 * built once in the constructor under the talsatraKvp subsystem, and the record methods only
 * increment or observe them. Both the response count and the duration split on status code with
 * exactly 200 as success, so a 201 or 204 lands in the error series.
 */
package com.talsatra.documentunderstanding.client.service.kvp.metrics;

import com.talsatra.documentunderstanding.metrics.DocExtractMetricsCollector;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class KvpMetricsCollectorImpl extends DocExtractMetricsCollector implements KvpMetricsCollector {
  public static final KvpMetricsCollectorImpl KVP_METRICS_COLLECTOR = new KvpMetricsCollectorImpl();
  /**
   * This is a compile-time constant, so the eagerly created KVP_METRICS_COLLECTOR above already
   * sees this value although it is declared later.
   */
  private static final String KVP_SUBSYSTEM = "talsatraKvp";
  private final Counter successResponseCount;
  private final Counter errorResponseCount;
  private final Counter unexpectedErrorCount;
  private final Histogram completePredictionDuration;
  private final Histogram errorPredictionDuration;

  public KvpMetricsCollectorImpl() {
    super(KVP_SUBSYSTEM);
    this.successResponseCount = buildCounterOld(KvpMetricName.SUCCESS_RESPONSE_COUNT.getMetricName(),
      "Count of complete prediction responses");
    this.errorResponseCount = buildCounterOld(KvpMetricName.ERROR_RESPONSE_COUNT.getMetricName(),
      "Count of prediction responses with errors");
    this.unexpectedErrorCount = buildCounterOld(KvpMetricName.UNEXPECTED_ERROR_COUNT.getMetricName(),
      "Count of prediction responses with errors");
    // These upper bounds, in seconds, are shared by both histograms; a 1.2-second observation is
    // counted in the 2.5 bucket and in every larger one.
    double[] buckets = {0.05, 0.1, 0.5, 1.0, 2.5, 5.0, 10.0, 20.0, 30.0, 45.0, 60.0};
    this.completePredictionDuration = buildHistogram(KvpMetricName.PREDICTION_DURATION.getMetricName(),
      "Complete prediction duration in seconds", buckets, new String[]{});
    this.errorPredictionDuration = buildHistogram(KvpMetricName.ERROR_PREDICTION_DURATION.getMetricName(),
      "Error prediction duration in seconds", buckets, new String[]{});
  }

  @Override
  public void recordResponseCount(int statusCode) {
    if (statusCode == 200) {
      successResponseCount.inc();
    } else {
      errorResponseCount.inc();
    }
  }

  @Override
  public void recordPredictionDuration(int statusCode, long durationInMilliSeconds) {
    // The duration is converted before observing because the bucket bounds above are in seconds.
    double timeInSeconds = millisToSeconds(durationInMilliSeconds);
    if (statusCode == 200) {
      completePredictionDuration.observe(timeInSeconds);
    } else {
      errorPredictionDuration.observe(timeInSeconds);
    }
  }

  @Override
  public void recordUnexpectedErrorDuringPrediction() {
    unexpectedErrorCount.inc();
  }
}
