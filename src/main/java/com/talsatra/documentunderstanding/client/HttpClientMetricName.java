/*
 * Names three connection counters; each constant carries the lower-case metric string returned by
 * getMetricName, not its own constant name.
 */
package com.talsatra.documentunderstanding.client;

public enum HttpClientMetricName {
    CONNECTIONS_LEASED_COUNT("connections_leased"),
    CONNECTIONS_RELEASED_COUNT("connections_released"),
    ERROR_ACQUIRING_CONNECTION_COUNT("error_acquiring_connection");

    private String metricName;

    HttpClientMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricName() {
        return metricName;
    }

}
