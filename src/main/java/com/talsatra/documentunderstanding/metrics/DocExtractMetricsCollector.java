/*
 * Base for document extraction Prometheus collectors: it prefixes each subsystem name with
 * doc_ext_ and converts milliseconds to seconds for observations.
 */
package com.talsatra.documentunderstanding.metrics;

import com.appiancorp.monitoring.prometheus.common.ServiceMetricsCollector;

public abstract class DocExtractMetricsCollector extends ServiceMetricsCollector {

  private static final String SUBSYSTEM = "doc_ext_";

  public DocExtractMetricsCollector(String documentExtractionSubsystem) {
    super(SUBSYSTEM + documentExtractionSubsystem);
  }

  protected double millisToSeconds(long millis) {
    // Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5 rather than 1.
    return millis / 1000.0;
  }
}
