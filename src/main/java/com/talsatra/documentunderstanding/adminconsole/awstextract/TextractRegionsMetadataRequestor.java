/*
 * Fetches Textract region metadata from the ML service, with retries. It reads the service URL
 * once in the constructor, builds one GET and sends it up to three times. A retryable status or an
 * I/O error leads to a pause, doubled each time, before the next attempt, while any other status
 * returns at once. A body is parsed as JSON into TextractRegionsMetadataResponse only when the
 * response declares JSON; otherwise only the status code is kept.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.talsatra.documentunderstanding.adminconsole.client.AdminConsoleHttpClient;
import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;

public class TextractRegionsMetadataRequestor {

    private final AdminConsoleHttpClient awsTextractAdminConsoleRestClient;

    private final String talsatraMlServiceUrl;

    /**
     * The loop makes two attempts and the call after it makes the third, with pauses of 100 ms
     * and 200 ms between them.
     */
    private static final int maximumAttempts = 3;
    private static final int initialRetryDelay = 100;

    private static final int TOO_MANY_REQUESTS_ERROR = HttpStatus.SC_TOO_MANY_REQUESTS;
    /**
     * 502, 504, 408, 503, 500 and 429 are treated as temporary. Other codes, such as 404, return
     * immediately.
     */
    private static final List<Integer> retryableStatusCodes = List.of(HttpStatus.SC_BAD_GATEWAY,
            HttpStatus.SC_GATEWAY_TIMEOUT,
            HttpStatus.SC_REQUEST_TIMEOUT,
            HttpStatus.SC_SERVICE_UNAVAILABLE,
            HttpStatus.SC_INTERNAL_SERVER_ERROR,
            TOO_MANY_REQUESTS_ERROR);

    public TextractRegionsMetadataRequestor(AdminConsoleHttpClient awsTextractAdminConsoleRestClient,
                                            DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration) {
        this.awsTextractAdminConsoleRestClient = awsTextractAdminConsoleRestClient;
        talsatraMlServiceUrl = documentExtractionTalsatraServiceConfiguration.getDocumentExtractionServiceUrl();
    }

    public TextractRegionsMetadataResponse getTextractRegionsMetadata() throws IOException, URISyntaxException {
        final TextractRegionsMetadataRequest textractRegionsMetadataRequest = new TextractRegionsMetadataRequest();
        // The request is built outside the loop, so a null or host-less URL fails at once without
        // retrying. Every attempt reuses the same request object.
        final HttpUriRequest httpRequest = textractRegionsMetadataRequest.createRequest(talsatraMlServiceUrl);
        int retryDelay = initialRetryDelay;
        for(int i = 0; i < maximumAttempts-1; i++) {
            try {
                TextractRegionsMetadataResponse textractRegionsMetadataResponse = requestTextractRegionsMetadata(httpRequest);
                // A non-retryable status, including a non-200 one such as 404, is handed back for
                // the caller to judge.
                if(!retryableStatusCodes.contains(textractRegionsMetadataResponse.getStatusCode())) {
                    return textractRegionsMetadataResponse;
                }
            } catch (IOException ignored) { }
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored, but the remaining attempts still run. Each
                // later sleep then returns at once because the flag is set.
                Thread.currentThread().interrupt();
            }
            retryDelay*=2;
        }
        // The final attempt's result is returned whatever its status, and its IOException
        // propagates. A retryable code such as 503 can therefore still reach the caller.
        return requestTextractRegionsMetadata(httpRequest);

    }

    private TextractRegionsMetadataResponse requestTextractRegionsMetadata(HttpUriRequest httpRequest) throws IOException {
        // The response is closed when this block ends, so the body is fully parsed before leaving
        // it.
        try (CloseableHttpResponse httpResponse = awsTextractAdminConsoleRestClient.sendRequest(httpRequest)) {
            final HttpEntity entity = httpResponse.getEntity();
            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // ContentType.get returns null when there is no entity or no Content-Type header, and
            // the next check treats that as non-JSON.
            final ContentType contentType = ContentType.get(entity);
            // Only the MIME type is compared, so "application/json; charset=..." matches. The body
            // is always decoded as UTF-8, whatever charset is declared.
            if (entity != null && contentType != null && isJsonEntity(contentType)) {
                final InputStreamReader entityReader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
                final Gson gson = new Gson();
                final TextractRegionsMetadataResponse metadataResponse = gson.fromJson(entityReader,
                        TextractRegionsMetadataResponse.class);
                // Gson yields null for an empty body. In that case, as for a non-JSON body, only
                // the status is kept, with a null region and an empty list.
                if (metadataResponse != null) {
                    return metadataResponse.withStatusCode(statusCode);
                }
            }
        return new TextractRegionsMetadataResponse(statusCode);
        }
    }

    private boolean isJsonEntity(ContentType contentType) {
        return ContentType.APPLICATION_JSON.getMimeType().equals(contentType.getMimeType());
    }
}
