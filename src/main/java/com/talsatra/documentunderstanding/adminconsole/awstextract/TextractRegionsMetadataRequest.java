/*
 * Builds the HTTP GET for the ML service's metadata endpoint from a base service URL. It checks
 * that the URL is non-null and has a host, replaces its path with the metadata path, and attaches
 * short connect, pool-lease and read timeouts.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;

public class TextractRegionsMetadataRequest {

    /**
     * This replaces any path in the configured service URL rather than appending to it, while
     * URIBuilder keeps the other parts of the base URL.
     */
    private static final String URL_PATH = "api/v1/metadata";
    private static final int connectionTimeoutMilliseconds = 1000;
    private static final int connectionRequestTimeoutMilliseconds = 1000;
    /**
     * The read timeout of 300 ms is shorter than the 1000 ms connect and pool-lease timeouts. A
     * slow reply raises a socket timeout, an IOException that the requestor retries.
     */
    private static final int socketTimeoutMilliseconds = 300;

    public HttpUriRequest createRequest(String talsatraMlServiceUrl) throws URISyntaxException, MalformedURLException {
        if (Objects.isNull(talsatraMlServiceUrl)) {
            // Null is reported as MalformedURLException, which is an IOException, so callers
            // handle it together with network errors.
            throw new MalformedURLException("Provided Talsatra ML service URL is null");
        }
        final HttpGet httpGet = new HttpGet();

        // A string that is not a valid URI throws URISyntaxException here. A value that parses but
        // has no host, such as a relative path, is rejected on the next line.
        final URIBuilder uriBuilder = new URIBuilder(talsatraMlServiceUrl);
        validateInputUrl(talsatraMlServiceUrl, uriBuilder);

        final URI uri = uriBuilder
                .setPath(URL_PATH)
                .build();

        httpGet.setURI(uri);

        final RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeoutMilliseconds)
                .setConnectionRequestTimeout(connectionRequestTimeoutMilliseconds)
                .setSocketTimeout(socketTimeoutMilliseconds)
                .build();

        httpGet.setConfig(requestConfig);

        return httpGet;
    }

    private void validateInputUrl(String talsatraMlServiceUrl, URIBuilder uriBuilder) throws MalformedURLException {
        if (uriBuilder.getHost() == null) {
            throw new MalformedURLException("Provided Talsatra ML service URL is malformed. No host is present. Received: " + talsatraMlServiceUrl);
        }
    }
}
