/*
 * Wraps the destination settings as the output section of a batch request. Its constructor is
 * package-private.
 */
package com.talsatra.documentunderstanding.client.google.v1;

public class DocumentOutputConfig {
    private GcsOutputConfig gcsOutputConfig;

    DocumentOutputConfig(GcsOutputConfig gcsOutputConfig) {
        this.gcsOutputConfig = gcsOutputConfig;
    }

    public GcsOutputConfig getGcsOutputConfig() {
        return gcsOutputConfig;
    }
}
