package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.prediction.PredictionType;

/**
 * Metrics collector for prediction operations
 */
public interface DocExtractPredictionMetricsCollector {
  /**
   * Must be called every time upsert count per batch is performed
   *
   * @param count total number of upserts in a particular batch processing
   */
  void recordUpsertCount(int count);

  /**
   * Must be called every time the upsert fails with a failure count greater than 0
   *
   * @param count total number of upserts in a particular batch processing that failed
   */
  void recordUpsertFailureCount(long count);

  /**
   * Must be called every time failed to perform upsert operation on Elastic Search
   */
  void incrementBatchedUpsertFailureCount();

  /**
   * Must be called every time failed to perform query operation on Elastic Search
   */
  void incrementQueryFailureCount();

  /**
   * Must be called every time upsert is performed
   *
   * @param durationMillis duration of Elastic Search upsert operation in milliseconds
   */
  void recordBatchUpsertDuration(Long durationMillis);

  /**
   * Must be called every time query is performed
   *
   * @param durationMillis duration of Elastic Search query operation in milliseconds
   */
  void recordQueryDuration(Long durationMillis);

  /**
   * Must be called every time KVP prediction is complete
   *
   * @param durationMillis duration of KVP prediction in milliseconds
   */
  void recordKvpPredictionDuration(Long durationMillis);

  /**
   * Must be called every time Snippet prediction is complete
   *
   * @param durationMillis duration of Snippet prediction in milliseconds
   */
  void recordSnippetPredictionDuration(Long durationMillis);

  /**
   * Must be called every time Table prediction is complete
   *
   * @param durationMillis duration of Table prediction in milliseconds
   */
  void recordTablePredictionDuration(Long durationMillis);

  /**
   * Must be called every time Tabula Text transformation step is complete
   *
   * @param durationMillis duration of Tabula Text transformation in milliseconds
   */
  void recordTabulaTextTransformationDuration(Long durationMillis);

  /**
   * Must be called every time Tabula Extraction step is complete
   *
   * @param durationMillis duration of Tabula Extraction in milliseconds
   */
  void recordTabulaExtractionDuration(Long durationMillis);

  /**
   * Must be called every time any prediction is complete
   *
   * @param type           prediction type
   * @param durationMillis duration of the prediction in milliseconds
   */
  void recordPredictionDuration(final PredictionType type, Long durationMillis);

  /**
   * Must be called for every OCR Result
   *
   * @param size OCR Result size
   */
  void recordOcrResultSize(int size);
}
