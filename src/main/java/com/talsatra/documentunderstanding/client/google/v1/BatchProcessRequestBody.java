/*
 * Builds a batch request from a list of input URIs, one shared MIME type and one destination URI,
 * nesting them into the config wrapper types that the two getters expose.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure class to model the JSON request body expected by the Google Document AI API for batch requests
 */
public class BatchProcessRequestBody {

    private BatchDocumentsInputConfig inputDocuments;
    private DocumentOutputConfig documentOutputConfig;

    public BatchProcessRequestBody(List<String> inputUris, String destinationBucketUri, String mimeType) {
        // Each URI becomes one GcsDocument with the same mimeType, in input order. An empty
        // inputUris gives an empty document list, not an error.
        List<GcsDocument> gcsDocuments = new ArrayList<>(inputUris.size());
        for (String inputUri : inputUris) {
            gcsDocuments.add(new GcsDocument(inputUri, mimeType));
        }

        this.inputDocuments = new BatchDocumentsInputConfig(new GcsDocuments(gcsDocuments));
        // The output section holds only the destination URI.
        this.documentOutputConfig = new DocumentOutputConfig(new GcsOutputConfig(destinationBucketUri));
    }

    public BatchDocumentsInputConfig getBatchDocumentsInputConfig() {
        return inputDocuments;
    }

    public DocumentOutputConfig getDocumentOutputConfig() {
        return documentOutputConfig;
    }

}
