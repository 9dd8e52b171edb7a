/*
 * Builds Apache HttpClient instances that share one timeout policy, each getting a connection pool
 * chosen by pool type. When the platform proxy settings are enabled, the client also routes
 * through that proxy. newHttpClient takes a fresh builder from the supplier, sets the request
 * timeouts and the pool, then adds the proxy host, credentials and a route planner that sends
 * excluded hosts directly. The proxy settings object is consulted each time a client is built, and
 * the route planner checks its excluded-host list on every request.
 */
package com.talsatra.documentunderstanding.client;

import com.appiancorp.suite.cfg.ProxyConfiguration;
import com.appiancorp.suite.cfg.ProxyConfigurationData;

import java.util.function.Supplier;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {

    private final ProxyConfiguration proxyConfiguration;
    /**
     * Must hand out a new builder on each get, because newHttpClient mutates the builder it
     * receives; the Spring wiring satisfies this by calling TracingHttpClientBuilderCreator.create
     * per get.
     */
    private final Supplier<HttpClientBuilder> clientBuilderSupplier;
    private final DocExtractConnectionManagerBuilder docExtractConnectionManagerBuilder;
    /**
     * Both timeouts are in seconds and become the milliseconds RequestConfig expects: 10 gives
     * 10000 ms, and 270 gives 270000 ms, which is four and a half minutes.
     */
    private static final int CONNECTION_TIMEOUT_SECONDS = 10;
    private static final int SOCKET_TIMEOUT_SECONDS = 270;

    public HttpClientFactory(ProxyConfiguration proxyConfiguration,
                             Supplier<HttpClientBuilder> clientBuilderSupplier,
                             DocExtractConnectionManagerBuilder docExtractConnectionManagerBuilder) {
        this.proxyConfiguration = proxyConfiguration;
        this.clientBuilderSupplier = clientBuilderSupplier;
        this.docExtractConnectionManagerBuilder = docExtractConnectionManagerBuilder;
    }

    public CloseableHttpClient newHttpClient(PoolType poolType) {
        HttpClientBuilder httpClientBuilder = clientBuilderSupplier.get();
        // Used for every request that does not carry its own RequestConfig.
        httpClientBuilder.setDefaultRequestConfig(getRequestConfiguration());
        // Each client gets the connection manager built for its pool type, so closing the client
        // also shuts down that pool.
        httpClientBuilder.setConnectionManager(docExtractConnectionManagerBuilder.build(poolType));
        // When the proxy is disabled, the builder keeps its default routing and no proxy
        // credentials are set.
        if (proxyConfiguration.isEnabled()) {
            setProxyConfiguration(httpClientBuilder);
        }
        return httpClientBuilder.build();
    }

    private void setProxyConfiguration(HttpClientBuilder httpClientBuilder) {
        HttpHost proxy = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
        // Without required auth, an empty provider is installed, so no proxy credentials are ever
        // offered.
        CredentialsProvider credentialsProvider = proxyConfiguration.isAuthRequired()
            ? getCredentialsProvider(proxyConfiguration, proxy)
            : new BasicCredentialsProvider();
        // Shares the proxy host given to setProxy and adds the bypass for hosts on the exclusion
        // list.
        HttpRoutePlanner planner = new ExcludingProxyRoutePlanner(proxy, proxyConfiguration);

        httpClientBuilder.setProxy(proxy)
            .setDefaultCredentialsProvider(credentialsProvider)
            .setRoutePlanner(planner);
    }

    private RequestConfig getRequestConfiguration() {
        // Connect timeout bounds opening the TCP connection, connection request timeout bounds
        // waiting to lease one from the pool, and socket timeout bounds inactivity while reading.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT_SECONDS * 1000)
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT_SECONDS * 1000)
                .setSocketTimeout(SOCKET_TIMEOUT_SECONDS * 1000);

        return requestConfigBuilder.build();
    }

    private CredentialsProvider getCredentialsProvider(ProxyConfigurationData proxyConfigurationData, HttpHost proxy) {
            UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(
                proxyConfigurationData.getUsername(), proxyConfigurationData.getPassword());

            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // Scoping to the proxy's host and port means these credentials answer only the proxy's
            // challenges, never those of target servers.
            AuthScope proxyScope = new AuthScope(proxy.getHostName(), proxy.getPort());
            credentialsProvider.setCredentials(proxyScope, proxyCredentials);
            return credentialsProvider;
    }

    /**
     * Routes through the proxy unless the target host name matches the configured exclusion list,
     * in which case the connection goes direct.
     */
    private static final class ExcludingProxyRoutePlanner
            extends DefaultProxyRoutePlanner {

        private final ProxyConfigurationData proxyConfigurationData;

        public ExcludingProxyRoutePlanner(HttpHost proxy, ProxyConfigurationData proxyConfigurationData) {
            super(proxy);
            this.proxyConfigurationData = proxyConfigurationData;
        }

        @Override
        public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context)
            throws HttpException {
            String hostname = host.getHostName();
            if (isExcludedHost(hostname)) {
                // A single-hop route with no proxy, so the connection is opened straight to the
                // target host.
                return new HttpRoute(host);
            }
            return super.determineRoute(host, request, context);
        }

        private boolean isExcludedHost(String hostname) {
            // Builds the matcher from the exclusion list on each call; only the host name is
            // matched, so port and scheme play no part.
            ProxyConfiguration.ExcludedHostsUtil excludedHostsUtil = new ProxyConfiguration.ExcludedHostsUtil(this.proxyConfigurationData.getExcludedHosts());
            return excludedHostsUtil.isMatch(hostname);
        }
    }

}
