/*
 * Forwards every count or value metric straight to the static
 * ProductMetricsAggregatedDataCollector.recordData, keeping no state and doing no filtering of its
 * own.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;

public class DocExtractProductMetricsCollectorImpl implements DocExtractProductMetricsCollector {
    @Override
    public void log(final String key) {
        ProductMetricsAggregatedDataCollector.recordData(key);
    }

    @Override
    public void log(final String key, final long value) {
        ProductMetricsAggregatedDataCollector.recordData(key, value);
    }
}
