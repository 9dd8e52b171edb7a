/*
 * Carries three lists of learned remote predictions side by side: reconciled key-value entries,
 * snippet predictions and table predictions. It has no logic of its own. Each setter stores the
 * list reference it is given and each getter hands that same reference back, so callers share one
 * list. Every field reads null until its setter runs.
 */
package com.talsatra.documentunderstanding.interceptor.models;

import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxReconciledEntry;
import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxSnippetPrediction;
import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxTablePrediction;

import java.util.List;

public class LearnedMappings {
    private List<RemoteIxReconciledEntry> kvpMappings;
    private List<RemoteIxSnippetPrediction> snippetMappings;
    private List<RemoteIxTablePrediction> tableMappings;

    public List<RemoteIxReconciledEntry> getKvpMappings() {
        return kvpMappings;
    }

    public void setKvpMappings(List<RemoteIxReconciledEntry> kvpMappings) {
        this.kvpMappings = kvpMappings;
    }

    public List<RemoteIxSnippetPrediction> getSnippetMappings() {
        return snippetMappings;
    }

    public void setSnippetMappings(List<RemoteIxSnippetPrediction> snippetMappings) {
        this.snippetMappings = snippetMappings;
    }

    public List<RemoteIxTablePrediction> getTableMappings() {
        return tableMappings;
    }

    public void setTableMappings(List<RemoteIxTablePrediction> tableMappings) {
        this.tableMappings = tableMappings;
    }
}
