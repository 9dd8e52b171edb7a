/*
 * Declares the Elasticsearch field mappings for stored table predictions and supplies them through
 * the getIndexProperties override, passing the alias and version straight to the base constructor.
 */
package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.dl.repo.es.schema.EsType;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingEsIndexManager;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Manages metadata for version scheme for table mappings within the synchronous search indices.
 */
class TableEsIndexManager extends DocumentUnderstandingEsIndexManager {

  /**
   * Types match what the write service stores. _t and the CDT and field names are keyword, so its
   * term filters match exact values. tableSignature and mappingsJsonBlob are analyzed text. _ts
   * accepts the epoch milliseconds that toUpsert writes as well as ISO date-time strings.
   */
  static final Map<String, Object> TABLE_PROPERTIES = ImmutableMap.<String, Object>builder()
      .put("_t", ImmutableMap.of(
          "type", EsType.KEYWORD.getName()
      ))
      .put("_ts", ImmutableMap.of(
          "type", EsType.DATE.getName(),
          "format", "epoch_millis||date_time||date_time_no_millis"
      ))
      .put(TablePredictionEsBridge.Field.parentCdtQName.name(), ImmutableMap.of(
          "type", EsType.KEYWORD.getName()
      ))
      .put(TablePredictionEsBridge.Field.parentFieldName.name(), ImmutableMap.of(
          "type", EsType.KEYWORD.getName()
      ))
      .put(TablePredictionEsBridge.Field.childCdtQName.name(), ImmutableMap.of(
          "type", EsType.KEYWORD.getName()
      ))
      .put(TablePredictionEsBridge.Field.tableSignature.name(), ImmutableMap.of(
          "type", EsType.TEXT.getName()
      ))
      .put(TablePredictionEsBridge.Field.mappingsJsonBlob.name(), ImmutableMap.of(
          "type", EsType.TEXT.getName()
      ))
      .put(TablePredictionEsBridge.Field.pageNumber.name(), ImmutableMap.of(
          "type", EsType.LONG.getName()
      ))
      .put(TablePredictionEsBridge.Field.tableIndexInPage.name(), ImmutableMap.of(
          "type", EsType.LONG.getName()
      ))
      .put(TablePredictionEsBridge.Field.counter.name(), ImmutableMap.of(
          "type", EsType.LONG.getName()
      ))
      .build();

  TableEsIndexManager(ClientProvider clientProvider, String indexAlias, int indexVersion) {
    super(clientProvider, indexAlias, indexVersion);
  }

  /**
   * Returns the same immutable map on every call.
   */
  @Override
  protected Map<String, Object> getIndexProperties() {
    return TABLE_PROPERTIES;
  }
}
