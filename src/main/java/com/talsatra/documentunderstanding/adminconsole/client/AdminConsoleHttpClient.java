/*
 * Wraps one Apache HttpClient, built once in the constructor from the supplied builder, and
 * forwards each request to it. An IOException thrown on close is rethrown as an unchecked
 * AdminConsoleHttpClientException, so close() declares no checked exception. The client stays
 * usable until close() is called.
 */
package com.talsatra.documentunderstanding.adminconsole.client;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class AdminConsoleHttpClient implements AutoCloseable {
    private final CloseableHttpClient httpClient;

    /**
     * The supplier is invoked exactly once, and the built client is held for the lifetime of this
     * object.
     */
    public AdminConsoleHttpClient(final Supplier<HttpClientBuilder> httpClientBuilderSupplier) {
        this.httpClient = httpClientBuilderSupplier.get().build();
    }

    /**
     * The response comes straight from the wrapped client, so the caller owns it and should close
     * it to release its connection.
     */
    public CloseableHttpResponse sendRequest(final HttpUriRequest httpRequest) throws IOException {
        return httpClient.execute(httpRequest);
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException e) {
            throw new AdminConsoleHttpClientException("Error occurred while closing an HTTP Client", e);
        }
    }
}
