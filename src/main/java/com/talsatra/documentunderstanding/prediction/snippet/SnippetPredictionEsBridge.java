/*
 * Names the Elasticsearch fields of snippet entries. SNIPPET_ENTRY_TYPE is "SnippetPrediction",
 * the value that queries match against _t.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

public final class SnippetPredictionEsBridge {

  static final String SNIPPET_ENTRY_TYPE = SnippetPrediction.class.getSimpleName();

  private SnippetPredictionEsBridge() {
  }

  public enum Field {
    jsonBlob, cdtQName, cdtFieldName, counter
  }

}
