/*
 * Prometheus counters for HTTP client connection activity, each labelled by vendor and pool type
 * and registered under the http_client subsystem passed to the parent collector.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.metrics.DocExtractMetricsCollector;

import io.prometheus.client.Counter;

public class DocExtractHttpClientMetricsCollector extends DocExtractMetricsCollector {
    /**
     * Shared instance that the connection manager builder hands to every pool it creates.
     */
    public static final DocExtractHttpClientMetricsCollector HTTP_CLIENT_METRICS_COLLECTOR
            = new DocExtractHttpClientMetricsCollector();
    private static final String HTTP_CLIENT_SUBSYSTEM = "http_client";
    private static final String VENDOR_LABEL = "vendor";
    private static final String POOL_TYPE_LABEL = "pool_type";
    /**
     * Label values passed to labels() must follow this vendor, pool_type order.
     */
    private final Counter connectionsLeasedCounter = buildCounterOld(HttpClientMetricName.CONNECTIONS_LEASED_COUNT.getMetricName(),
            "Count of connections leased for this HTTP Client", VENDOR_LABEL, POOL_TYPE_LABEL
    );

    private final Counter connectionsReleasedCounter = buildCounterOld(HttpClientMetricName.CONNECTIONS_RELEASED_COUNT.getMetricName(),
            "Count of connections released for this HTTP Client", VENDOR_LABEL, POOL_TYPE_LABEL
    );
    /**
     * Incremented by recordConnectionAborted, which the connection manager calls on connect
     * timeouts.
     */
    private final Counter errorAcquiringConnectionCounter = buildCounterOld(HttpClientMetricName.ERROR_ACQUIRING_CONNECTION_COUNT.getMetricName(),
            "Count of errors while acquiring a connection", VENDOR_LABEL, POOL_TYPE_LABEL
    );

    public DocExtractHttpClientMetricsCollector() {
        super(HTTP_CLIENT_SUBSYSTEM);
    }

    /**
     * Each record method increments the child counter for one vendor and pool type pair, which
     * Prometheus creates on first use.
     */
    public void recordConnectionLeased(String vendor, String poolType) {
        connectionsLeasedCounter.labels(vendor, poolType).inc();
    }

    public void recordConnectionsReleased(String vendor, String poolType) {
        connectionsReleasedCounter.labels(vendor, poolType).inc();
    }

    public void recordConnectionAborted(String vendor, String poolType) {
        errorAcquiringConnectionCounter.labels(vendor, poolType).inc();
    }
}
