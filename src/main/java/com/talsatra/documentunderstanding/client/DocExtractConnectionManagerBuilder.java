/*
 * Creates a metrics-reporting connection manager for a pool type, sized from the extraction limits
 * configuration.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;

import java.util.function.Supplier;

import org.apache.http.config.Registry;
import org.apache.http.conn.socket.ConnectionSocketFactory;

public class DocExtractConnectionManagerBuilder {
    private final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration;
    private final Supplier<Registry<ConnectionSocketFactory>> socketFactoryRegistrySupplier;

    public DocExtractConnectionManagerBuilder(
            Supplier<Registry<ConnectionSocketFactory>> socketFactoryRegistrySupplier,
            DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration) {
        this.socketFactoryRegistrySupplier = socketFactoryRegistrySupplier;
        this.documentExtractionLimitsConfiguration = documentExtractionLimitsConfiguration;
    }

    public ConnectionManagerWithMetrics build(PoolType poolType) {
        // Calls the registry supplier once per build, so each manager gets whatever registry the
        // supplier returns, and every manager reports to the single static metrics collector.
        ConnectionManagerWithMetrics poolingManager = new ConnectionManagerWithMetrics(
                socketFactoryRegistrySupplier.get(),
                DocExtractHttpClientMetricsCollector.HTTP_CLIENT_METRICS_COLLECTOR,
                poolType);
        // Total and per-route caps are both set to the download limit, so one route may use the
        // whole pool; with a limit of 20, one host can hold all 20 connections.
        poolingManager.setMaxTotal(documentExtractionLimitsConfiguration.getMaximumConcurrentDownloads());
        poolingManager.setDefaultMaxPerRoute(documentExtractionLimitsConfiguration.getMaximumConcurrentDownloads());
        return poolingManager;
    }
}
