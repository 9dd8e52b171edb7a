/*
 * Immutable holder for one extraction call: the endpoint URL, the document's content stream and an
 * optional region to forward. TalsatraMlServiceRestClient reads all three when it builds the POST
 * body.
 */
package com.talsatra.documentunderstanding.client.service;

import java.io.InputStream;

public class DocumentExtractionRequest {
    private final String documentExtractionUrl;
    /**
     * Read to its end by IOUtils.toByteArray when the request body is built.
     */
    private final InputStream document;
    private final String redirectAwsRegion;

    public DocumentExtractionRequest(String documentExtractionUrl, InputStream document, String redirectAwsRegion) {
        this.documentExtractionUrl = documentExtractionUrl;
        this.document = document;
        this.redirectAwsRegion = redirectAwsRegion;
    }

    public String getDocumentExtractionUrl() {
        return documentExtractionUrl;
    }

    public InputStream getDocument() {
        return document;
    }

    public String getRedirectAwsRegion() {
        return redirectAwsRegion;
    }
}
