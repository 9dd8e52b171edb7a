package com.talsatra.documentunderstanding.common;

/**
 * Logs usage events for Talsatra Product Metrics
 */
public interface DocExtractProductMetricsCollector {
    /**
     * Records a count of the metric indicated by the key. Generally, you should use this
     * to record events.
     *
     * @param key  The type of metric being recorded
     */
    void log (String key);

    /**
     * Records a value versus the metric indicated by the key.
     * Generally, you should use this to record a value.
     *
     * @param key  The type of metric being recorded
     * @param value A value of whatever is being recorded for the key
     */
    void log (String key, long value);
}
