// Stand-in for the host platform's product metrics collector: aggregates counts and totals per key and logs each record.
package com.appiancorp.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.log4j.Logger;

public final class ProductMetricsAggregatedDataCollector {
  private static final Logger LOG = Logger.getLogger("metrics");
  private static final ProductMetricsAggregatedDataCollector COLLECTOR = new ProductMetricsAggregatedDataCollector();

  /** Per key: how many times it was recorded and the sum of the recorded values. */
  private final Map<String, LongAdder> counts = new ConcurrentHashMap<>();
  private final Map<String, LongAdder> totals = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static ProductMetricsAggregatedDataCollector getCollector() {
    return COLLECTOR;
  }

  /** Records one occurrence of the key. */
  public static void recordData(String key) {
    COLLECTOR.record(key, 1, 1);
  }

  /** Records one occurrence of the key with a value. */
  public static void recordData(String key, long value) {
    COLLECTOR.record(key, 1, value);
  }

  /** Records that the key occurred count times. */
  public static void recordDataWithCount(String key, long count) {
    COLLECTOR.record(key, count, count);
  }

  public void recordProductMetric(String key) {
    record(key, 1, 1);
  }

  public void recordProductMetricsDataWithCount(String key, Long count) {
    record(key, count, count);
  }

  private void record(String key, long count, long value) {
    counts.computeIfAbsent(key, k -> new LongAdder()).add(count);
    totals.computeIfAbsent(key, k -> new LongAdder()).add(value);
    LOG.info(key + " value=" + value + " count=" + counts.get(key).sum() + " total=" + totals.get(key).sum());
  }
}
