/*
 * Wraps the batch's collection of input documents as the input section of a batch request.
 */
package com.talsatra.documentunderstanding.client.google.v1;

public class BatchDocumentsInputConfig {
    private GcsDocuments gcsDocuments;

    BatchDocumentsInputConfig(GcsDocuments gcsDocuments) {
        this.gcsDocuments = gcsDocuments;
    }

    public GcsDocuments getGcsDocuments() {
        return gcsDocuments;
    }

}
