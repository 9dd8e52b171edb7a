/*
 * Records how long a mapping reevaluation takes in the reconcile UI, as a Prometheus histogram in
 * seconds. Callers share the static instance and pass elapsed milliseconds, which are converted
 * before being observed.
 */
package com.talsatra.documentunderstanding.metrics;

import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricNames;

import io.prometheus.client.Histogram;

public class DocExtractReconcileMetricsCollector extends DocExtractMetricsCollector {
  /**
   * Combined with the base prefix, this gives the subsystem doc_ext_reconcile.
   */
  private static final String SUBSYSTEM = "reconcile";
  /**
   * Bucket bounds are in seconds. This array must stay declared above the static instance, because
   * static fields initialize in text order and the instance's histogram reads it.
   */
  private static final double[] RECONCILE_REEVAL_TIME_BUCKETS = {.1, .2, .5, 1, 2};

  public static final DocExtractReconcileMetricsCollector DOC_EXTRACT_RECONCILE_METRICS_COLLECTOR =
    new DocExtractReconcileMetricsCollector();

  public DocExtractReconcileMetricsCollector() {
    super(SUBSYSTEM);
  }

  private final Histogram mappingReevalTimeInReconcileUiHistogram = buildHistogram(
    DocExtractPredictionMetricNames.RECONCILE_MAPPING_SAVE_TIME.getMetricName(),
    "Time it takes to perform a mapping reevaluation",
    RECONCILE_REEVAL_TIME_BUCKETS
  );

  public void recordMappingReevalTime(long timeInMilliseconds) {
    // For example, 350 ms is observed as 0.35 s and falls in the 0.5 bucket.
    mappingReevalTimeInReconcileUiHistogram.observe(millisToSeconds(timeInMilliseconds));
  }
}
