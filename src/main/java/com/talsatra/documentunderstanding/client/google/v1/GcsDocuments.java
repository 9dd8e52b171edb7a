/*
 * Holds the input documents by reference. The caller's list is stored and returned as is, not
 * copied.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import java.util.List;

public class GcsDocuments {
    private List<GcsDocument> documents;

    GcsDocuments(List<GcsDocument> documents) {
        this.documents = documents;
    }

    public List<GcsDocument> getDocuments() {
        return documents;
    }

}
