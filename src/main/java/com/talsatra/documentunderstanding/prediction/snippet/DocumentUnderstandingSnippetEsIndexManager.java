/*
 * Defines the Elasticsearch field mapping for the snippet prediction index and hands it to the
 * shared index manager through getIndexProperties.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.dl.repo.es.schema.EsType;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingEsIndexManager;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

class DocumentUnderstandingSnippetEsIndexManager extends DocumentUnderstandingEsIndexManager {

  /**
   * _t and the two cdt name fields are keywords, so the query and write services can match them
   * exactly with term filters. _ts accepts the epoch milliseconds the write service stores.
   * counter is a long that each repeated upsert increments.
   */
  static final Map<String, Object> SNIPPET_PROPERTIES = ImmutableMap.<String, Object>builder()
    .put("_t", ImmutableMap.of("type", EsType.KEYWORD.getName()))
    .put("_ts", ImmutableMap.of("type", EsType.DATE.getName(), "format", "epoch_millis||date_time||date_time_no_millis"))
    .put(SnippetPredictionEsBridge.Field.cdtQName.name(), ImmutableMap.of("type", EsType.KEYWORD.getName()))
    .put(SnippetPredictionEsBridge.Field.cdtFieldName.name(), ImmutableMap.of("type", EsType.KEYWORD.getName()))
    .put(SnippetPredictionEsBridge.Field.jsonBlob.name(), ImmutableMap.of("type", EsType.TEXT.getName()))
    .put(SnippetPredictionEsBridge.Field.counter.name(), ImmutableMap.of("type", EsType.LONG.getName()))
    .build();

  DocumentUnderstandingSnippetEsIndexManager(ClientProvider clientProvider, String indexAlias, int indexVersion) {
    super(clientProvider, indexAlias, indexVersion);
  }

  @Override
  protected Map<String, Object> getIndexProperties() {
    return SNIPPET_PROPERTIES;
  }

}
