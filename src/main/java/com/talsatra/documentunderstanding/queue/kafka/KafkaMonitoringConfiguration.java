/*
 * Supplies monitoring high-water marks for the batch, pending and download topics from the
 * conf.monitoring.docExtract bundle. Each topic has a record count and a processing-time limit.
 * Every count defaults to 100 records, and every time limit to 180,000 ms.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.appiancorp.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

public class KafkaMonitoringConfiguration extends AbstractConfiguration {
  private static final String RESOURCE_BUNDLE = "conf.monitoring.docExtract";

  private static final int DEFAULT_COUNT_HIGH_WATER_MARK = 100;
  /**
   * The default is already in milliseconds, while the configured keys end in SECONDS and are read
   * with a SECOND unit by getDuration.
   */
  private static final long DEFAULT_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS = TimeUnit.MINUTES.toMillis(3);

  public KafkaMonitoringConfiguration() {
    super(RESOURCE_BUNDLE, false);
  }

  public long getBatchTopicCountHighWaterMark() {
    // The int read here is widened to the long return type; the pending and download count getters
    // follow the same pattern.
    return getPositiveInt("docExtract.highWaterMark.COUNT", DEFAULT_COUNT_HIGH_WATER_MARK);
  }

  public double getBatchTopicCurrentProcessingTimeHighWaterMarkMs() {
    return getDuration("docExtract.highWaterMark.CURRENT_PROCESSING_TIME_SECONDS",
        DateUtils.Duration.SECOND, DEFAULT_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS);
  }

  public long getPendingTopicCountHighWaterMark() {
    return getPositiveInt("docExtract.pending.highWaterMark.COUNT", DEFAULT_COUNT_HIGH_WATER_MARK);
  }

  public double getPendingTopicCurrentProcessingTimeHighWaterMarkMs() {
    return getDuration("docExtract.pending.highWaterMark.CURRENT_PROCESSING_TIME_SECONDS",
        DateUtils.Duration.SECOND, DEFAULT_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS);
  }

  public long getDownloadTopicCountHighWaterMark() {
    return getPositiveInt("docExtract.download.highWaterMark.COUNT", DEFAULT_COUNT_HIGH_WATER_MARK);
  }

  public double getDownloadTopicCurrentProcessingTimeHighWaterMarkMs() {
    return getDuration("docExtract.download.highWaterMark.CURRENT_PROCESSING_TIME_SECONDS",
        DateUtils.Duration.SECOND, DEFAULT_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS);
  }
}
