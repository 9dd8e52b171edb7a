/*
 * Owns one pooled Apache client, built for a pool type at construction, and passes requests
 * straight to it; callers must close each returned response to free its connection.
 */
package com.talsatra.documentunderstanding.client;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public class InternalHttpClient
    implements AutoCloseable {

    private final CloseableHttpClient httpClient;

    public InternalHttpClient(HttpClientFactory httpClientFactory, PoolType poolType) {
        this.httpClient = httpClientFactory.newHttpClient(poolType);
    }

    public CloseableHttpResponse execute(HttpRequestBase httpUriRequest)
        throws IOException {
        return this.httpClient.execute(httpUriRequest);
    }

    /**
     * Rethrows IOException unchecked, so try-with-resources callers need no catch clause.
     */
    public void close() {
        try {
            this.httpClient.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
