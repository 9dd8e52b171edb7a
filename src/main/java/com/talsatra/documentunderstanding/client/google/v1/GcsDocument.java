/*
 * Holds one input document's storage URI and MIME type. Its package-private constructor is called
 * by BatchProcessRequestBody.
 */
package com.talsatra.documentunderstanding.client.google.v1;

public class GcsDocument {
    private String gcsUri;
    private String mimeType;

    GcsDocument(String gcsUri, String mimeType) {
        this.gcsUri = gcsUri;
        this.mimeType = mimeType;
    }

    public String getGcsUri() {
        return this.gcsUri;
    }

    public String getMimeType() {
        return this.mimeType;
    }
}
