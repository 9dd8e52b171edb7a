/*
 * Holds the storage URI that batch output is directed to.
 */
package com.talsatra.documentunderstanding.client.google.v1;

public class GcsOutputConfig {
    private String gcsUri;

    GcsOutputConfig(String gcsUri) {
        this.gcsUri = gcsUri;
    }

    public String getGcsUri() {
        return gcsUri;
    }
}
