/*
 * Holds four Prometheus histograms in the "write" subsystem. They time a full write-reconciliation
 * cycle and its KVP, snippet and table parts. Callers pass elapsed milliseconds to the matching
 * record method, which passes the value through the inherited millisToSeconds before observing it
 * on that method's own histogram. A shared instance is exposed as
 * WRITE_RECONCILIATIONS_METRICS_COLLECTOR.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.metrics.DocExtractMetricsCollector;

import io.prometheus.client.Histogram;

/**
 * Metrics Collector responsible for collecting metrics to track duration of Write Reconciliation tasks.
 */
public class WriteReconciliationsMetricsCollector extends DocExtractMetricsCollector {
  private static final String WRITE_SUBSYSTEM = "write";
  /**
   * Bounds are in seconds and are upper edges of cumulative buckets. A 1.2 s cycle counts toward
   * le=1.5, le=2.0 and the +Inf bucket the Prometheus client adds. A 3 s cycle counts only toward
   * +Inf.
   */
  private static final double[] WRITE_DURATION_BUCKETS = new double[] {0.2, 0.5, 1.5, 2.0};
  private static final double[] WRITE_RECONCILIATIONS_DURATION_BUCKETS = new double[] {0.2, 0.5, 1.5, 2.0};
  /**
   * Static fields initialize in textual order, so this instance is built after the bucket arrays
   * are assigned and its histogram fields read real values. Placed above them, buildHistogram
   * would receive null arrays.
   */
  public static final WriteReconciliationsMetricsCollector WRITE_RECONCILIATIONS_METRICS_COLLECTOR = new WriteReconciliationsMetricsCollector();

  // Full KVP + Snippet + Table reconciliations
  private final Histogram writeReconciliationsDurationHistogram = buildHistogram("full_write_reconciliations_seconds",
    "Duration of full Write Reconciliations cycle (sec)",
    WRITE_DURATION_BUCKETS);

  // Duration for KVP-specific Write Reconciliation task
  private final Histogram writeKvpReconciliationsDurationHistogram = buildHistogram("write_kvp_reconciliations_seconds",
    "Duration of Write KVP Reconciliations cycle (sec)",
    WRITE_RECONCILIATIONS_DURATION_BUCKETS);

  // Duration for Snippet-specific Write Reconciliation task
  private final Histogram writeSnippetReconciliationsDurationHistogram = buildHistogram("write_snippet_reconciliations_seconds",
    "Duration of Write Snippet Reconciliations cycle (sec)",
    WRITE_RECONCILIATIONS_DURATION_BUCKETS);

  // Duration for Table-specific Write Reconciliation task
  private final Histogram writeTableReconciliationsDurationHistogram = buildHistogram("write_table_reconciliations_seconds",
    "Duration of Write Table Reconciliations cycle (sec)",
    WRITE_RECONCILIATIONS_DURATION_BUCKETS);

  public WriteReconciliationsMetricsCollector() {
    super(WRITE_SUBSYSTEM);
  }

  public void recordFullWriteReconciliationsDuration(Long durationMillis) {
    writeReconciliationsDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  public void recordWriteKvpReconciliationsDuration(Long durationMillis) {
    writeKvpReconciliationsDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  public void recordWriteSnippetReconciliationsDuration(Long durationMillis) {
    writeSnippetReconciliationsDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  public void recordWriteTableReconciliationsDuration(Long durationMillis) {
    writeTableReconciliationsDurationHistogram.observe(millisToSeconds(durationMillis));
  }
}
