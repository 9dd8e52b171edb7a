package com.talsatra.documentunderstanding.metrics;

import com.appiancorp.documentunderstanding.persistence.DocExtractJob;

/**
 * Purpose of the interface is to log different types of product metrics related to the doc extract job being executed.
 */
@FunctionalInterface
public interface JobMetricsLogger {

  /**
   * Logs metrics associated with the DocExtractJob
   * @param job the DocExtractJob
   */
  void log(final DocExtractJob job);
}
