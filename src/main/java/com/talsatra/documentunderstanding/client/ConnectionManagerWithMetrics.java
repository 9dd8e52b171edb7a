/*
 * Pooling HTTP connection manager that counts connection requests, releases and connect timeouts
 * in the metrics collector, labelled by the pool type and its vendor. Each override delegates to
 * the Apache pooling manager and records the metric around that call, so pooling behaviour itself
 * is unchanged.
 */
package com.talsatra.documentunderstanding.client;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpClientConnection;
import org.apache.http.config.Registry;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class ConnectionManagerWithMetrics extends PoolingHttpClientConnectionManager {
    private final DocExtractHttpClientMetricsCollector metricsCollector;
    private final PoolType poolType;

    public ConnectionManagerWithMetrics(Registry<ConnectionSocketFactory> socketFactoryRegistry,
                                        DocExtractHttpClientMetricsCollector httpClientMetricsCollector, PoolType poolType) {
        super(socketFactoryRegistry);
        this.metricsCollector = httpClientMetricsCollector;
        this.poolType = poolType;
    }

    /**
     * Uses the superclass's default socket factory registry instead of a supplied one.
     */
    public ConnectionManagerWithMetrics(DocExtractHttpClientMetricsCollector httpClientMetricsCollector, PoolType poolType) {
        this.metricsCollector = httpClientMetricsCollector;
        this.poolType = poolType;
    }

    @Override
    public ConnectionRequest requestConnection(HttpRoute route, Object state) {
        // The lease counter increments in finally when a connection is requested, so it also
        // counts requests whose super call throws; the returned ConnectionRequest still has to be
        // resolved with get() before a connection is actually handed out.
        try {
            return super.requestConnection(route, state);
        } finally {
            String vendorName = poolType.getVendor().name();
            String poolTypeName = poolType.name();
            metricsCollector.recordConnectionLeased(vendorName, poolTypeName);
        }
    }

    @Override
    public void releaseConnection(final HttpClientConnection managedConn,
                                  final Object state,
                                  final long keepalive, final TimeUnit timeUnit) {
        // Counted in finally, so a release whose super call throws is still recorded.
        try {
            super.releaseConnection(managedConn, state, keepalive, timeUnit);
        } finally {
            String vendorName = poolType.getVendor().name();
            String poolTypeName = poolType.name();
            metricsCollector.recordConnectionsReleased(vendorName, poolTypeName);
        }
    }

    @Override
    public void connect(final HttpClientConnection managedConn,
                        final HttpRoute route,
                        final int connectTimeout,
                        final HttpContext context) throws IOException {
        String vendorName = poolType.getVendor().name();
        String poolTypeName = poolType.name();
        // Only ConnectTimeoutException is counted, as an acquisition error, and it is rethrown
        // unchanged; other IOExceptions pass through unrecorded.
        try {
            super.connect(managedConn, route, connectTimeout, context);
        } catch (ConnectTimeoutException e) {
            metricsCollector.recordConnectionAborted(vendorName, poolTypeName);
            throw e;
        }
    }
}
