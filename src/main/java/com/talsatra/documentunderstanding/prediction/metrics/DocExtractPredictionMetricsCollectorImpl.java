/*
 * Holds one Prometheus histogram or counter per prediction measurement, all built once in a
 * private constructor under the prediction subsystem and reached through a single static instance.
 * Duration methods convert their millisecond argument to seconds with the inherited
 * millisToSeconds before observing it, while the count and size methods observe their raw values.
 * recordPredictionDuration routes a prediction type to the KVP, snippet or table duration
 * histogram.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.metrics.DocExtractMetricsCollector;
import com.talsatra.documentunderstanding.prediction.PredictionType;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Prediction metrics collector.
 */
public final class DocExtractPredictionMetricsCollectorImpl extends DocExtractMetricsCollector
    implements DocExtractPredictionMetricsCollector {
  private static final String PREDICTION_SUBSYSTEM = "prediction";

  /**
   * Bucket bounds are in seconds, matching the (sec) help text; recordQueryDuration(1500) observes
   * 1.5, which falls in the 2.0 bucket as the first bound not below it.
   */
  private static final double[] QUERY_DURATION_BUCKETS = new double[] {0.1, 0.5, 1.0, 2.0, 5.0};

  private static final double[] BATCH_UPSERT_DURATION_BUCKETS =
      new double[] {0.2, 0.5, 1.5, 2.0};

  private static final double[] KVP_PREDICTION_DURATION_BUCKETS =
      new double[] {0.2, 0.5, 1.5, 5.0};

  private static final double[] SNIPPET_PREDICTION_DURATION_BUCKETS =
      new double[] {0.2, 0.5, 1.5, 5.0};

  private static final double[] TABLE_PREDICTION_DURATION_BUCKETS =
      new double[] {0.2, 0.5, 1.5, 5.0};

  /**
   * The Tabula buckets are much finer than the prediction ones: a 30 ms text transformation
   * becomes 0.03 and falls in the 0.05 bucket.
   */
  private static final double[] TABULA_TEXT_TRANSFORMATION_DURATION_BUCKETS =
      new double[] {0.01, 0.025, 0.05, 0.1, 0.5};

  private static final double[] TABULA_EXTRACTION_DURATION_BUCKETS =
      new double[] {0.05, 0.1, 0.25, 0.5, 1.0};

  /**
   * These bounds are result lengths, not seconds: 50e3 is 50,000 and 5e6 is 5,000,000, and
   * recordOcrResultSize observes the int size without conversion.
   */
  private static final double[] OCR_RESULT_LENGTH_SIZE_BUCKETS =
      new double[] {50e3, 500e3, 1e6, 5e6};

  /**
   * Upsert counts per batch are observed as plain numbers, so a batch of 20 upserts falls in the
   * 32 bucket.
   */
  private static final double[] UPSERT_PER_BATCH_BUCKETS =
      new double[] {4, 16, 32, 48, 96};

  private static final double[] UPSERT_PER_BATCH_FAILURE_BUCKETS =
      new double[] {4, 16, 32, 48, 96};

  /**
   * This is the only instance because the constructor is private, and the Spring config exposes
   * this same object as its bean, so every user shares the same metric objects.
   */
  public static final DocExtractPredictionMetricsCollector DOC_EXTRACT_PREDICTION_METRICS_COLLECTOR =
      new DocExtractPredictionMetricsCollectorImpl();

  private final Histogram queryDurationHistogram;
  private final Histogram batchUpsertDurationHistogram;
  private final Histogram kvpPredictionDurationHistogram;
  private final Histogram snippetPredictionDurationHistogram;
  private final Histogram tablePredictionDurationHistogram;
  private final Histogram tabulaTextTransformationDurationHistogram;
  private final Histogram tabulaExtractionDurationHistogram;
  private final Histogram upsertPerBatchFailureCountHistogram;
  private final Histogram upsertPerBatchCountHistogram;
  private final Counter batchUpsertFailureCounter;
  private final Counter queryFailureCounter;
  private final Histogram ocrResultSizeHistogram;

  private DocExtractPredictionMetricsCollectorImpl() {
    super(PREDICTION_SUBSYSTEM);
    // Each metric takes its name from DocExtractPredictionMetricNames, so an exported name is
    // changed there, not here.
    queryDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.QUERY_DURATION.getMetricName(),
            "Duration of Elastic Search query execution (sec)",
            QUERY_DURATION_BUCKETS);
    batchUpsertDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.BATCH_UPSERT_DURATION.getMetricName(),
            "Duration of Elastic Search upsert batch execution (sec)",
            BATCH_UPSERT_DURATION_BUCKETS);
    kvpPredictionDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.KVP_PREDICTION_DURATION.getMetricName(),
            "Duration of KVP Prediction execution (sec)",
            KVP_PREDICTION_DURATION_BUCKETS);
    snippetPredictionDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.SNIPPET_PREDICTION_DURATION.getMetricName(),
            "Duration of Snippet Prediction execution execution (sec)",
            SNIPPET_PREDICTION_DURATION_BUCKETS);
    tablePredictionDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.TABLE_PREDICTION_DURATION.getMetricName(),
            "Duration of Table Prediction execution execution (sec)",
            TABLE_PREDICTION_DURATION_BUCKETS);
    tabulaTextTransformationDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.TABULA_TEXT_TRANSFORMATION_DURATION_BUCKETS.getMetricName(),
            "Duration of Table Prediction execution execution (sec)",
            TABULA_TEXT_TRANSFORMATION_DURATION_BUCKETS);
    tabulaExtractionDurationHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.TABULA_EXTRACTION_DURATION_BUCKETS.getMetricName(),
            "Duration of Table Prediction execution execution (sec)",
            TABULA_EXTRACTION_DURATION_BUCKETS);
    upsertPerBatchFailureCountHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.UPSERT_PER_BATCH_FAILURE_COUNT.getMetricName(),
            "Count of failed Elastic Search upsert operations",
            UPSERT_PER_BATCH_FAILURE_BUCKETS);
    upsertPerBatchCountHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.UPSERT_PER_BATCH.getMetricName(),
            "Count of Elastic Search upsert operations per batch",
            UPSERT_PER_BATCH_BUCKETS);

    // The two failure metrics are counters rather than histograms, so each increment adds one with
    // no value attached.
    batchUpsertFailureCounter =
        buildCounterOld(
            DocExtractPredictionMetricNames.BATCH_UPSERT_FAILURE_COUNT.getMetricName(),
            "Count of failed Elastic Search upsert operations");
    queryFailureCounter =
        buildCounterOld(
            DocExtractPredictionMetricNames.QUERY_FAILURE_COUNT.getMetricName(),
            "Count of failed Elastic Search query operations");
    ocrResultSizeHistogram =
        buildHistogram(
            DocExtractPredictionMetricNames.OCR_RESULT_SIZE.getMetricName(),
            "Length size of OCR Result",
            OCR_RESULT_LENGTH_SIZE_BUCKETS);
  }

  @Override
  public void incrementBatchedUpsertFailureCount() {
    batchUpsertFailureCounter.inc();
  }

  @Override
  public void incrementQueryFailureCount() {
    queryFailureCounter.inc();
  }

  /**
   * The failure count is observed as a plain number against the same bounds as the per-batch
   * upsert count.
   */
  @Override
  public void recordUpsertFailureCount(final long count) {
    upsertPerBatchFailureCountHistogram.observe(count);
  }

  @Override
  public void recordQueryDuration(final Long durationMillis) {
    queryDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordBatchUpsertDuration(final Long durationMillis) {
    batchUpsertDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordKvpPredictionDuration(final Long durationMillis) {
    kvpPredictionDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordSnippetPredictionDuration(final Long durationMillis) {
    snippetPredictionDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordTablePredictionDuration(final Long durationMillis) {
    tablePredictionDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordTabulaTextTransformationDuration(final Long durationMillis) {
    tabulaTextTransformationDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordTabulaExtractionDuration(final Long durationMillis) {
    tabulaExtractionDurationHistogram.observe(millisToSeconds(durationMillis));
  }

  @Override
  public void recordPredictionDuration(final PredictionType type, final Long durationMillis) {
    // A null type makes this switch throw NullPointerException before any metric is touched.
    switch (type) {
      // KVP_POSITION and KVP both record into the KVP prediction histogram, so their durations
      // cannot be told apart.
      case KVP_POSITION:
        recordKvpPredictionDuration(durationMillis);
        break;
      case KVP:
        recordKvpPredictionDuration(durationMillis);
        break;
      case SNIPPET:
        recordSnippetPredictionDuration(durationMillis);
        break;
      case TABLE:
        recordTablePredictionDuration(durationMillis);
        break;
      // Any other prediction type records nothing, so a new type needs its own case before it is
      // measured.
      default:
    }
  }

  @Override
  public void recordUpsertCount(final int count) {
    // The int count is observed directly against UPSERT_PER_BATCH_BUCKETS, with no unit
    // conversion.
    upsertPerBatchCountHistogram.observe(count);
  }

  @Override
  public void recordOcrResultSize(final int size) {
    ocrResultSizeHistogram.observe(size);
  }
}
