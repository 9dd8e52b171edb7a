/*
 * Defines the Elasticsearch index mapping for reconciled key-value entries and upgrades an
 * existing index between schema versions. getIndexProperties supplies the full mapping for the
 * index. isMigratable and migrate handle an upgrade, and the only supported step is from version 2
 * to version 3. That step adds the jsonBlob text field to the existing index through a put-mapping
 * request.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.dl.repo.es.schema.EsType;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingEsIndexManager;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentUnderstandingKvpEsIndexManager extends DocumentUnderstandingEsIndexManager {
  private static final Logger LOG = LoggerFactory.getLogger(DocumentUnderstandingKvpEsIndexManager.class);

  /**
   * Keyword fields are matched whole by term queries, and counter is a long so hits can be sorted
   * on it. _ts accepts epoch milliseconds or an ISO date-time with or without milliseconds.
   */
  private static final Map<String, Object> DOCUMENT_EXTRACTION_PROPERTIES =
    ImmutableMap.<String, Object>builder()
                .put("_t", ImmutableMap.of(
                  "type", EsType.KEYWORD.getName()))
                .put("_ts", ImmutableMap.of(
                  "type", EsType.DATE.getName(),
                  "format", "epoch_millis||date_time||date_time_no_millis"))

                //common fields
                .put(ReconciledEntryEsBridge.Field.cdtQName.name(), ImmutableMap.of(
                  "type", EsType.KEYWORD.getName()))
                .put(ReconciledEntryEsBridge.Field.cdtFieldName.name(), ImmutableMap.of(
                  "type", EsType.KEYWORD.getName()))
                .put(ReconciledEntryEsBridge.Field.reconciledKey.name(), ImmutableMap.of(
                  "type", EsType.KEYWORD.getName()))

                //document extraction fields
                .put(ReconciledEntryEsBridge.Field.reconciledKeyNormalized.name(), ImmutableMap.of(
                  "type", EsType.KEYWORD.getName()))
                .put(ReconciledEntryEsBridge.Field.counter.name(), ImmutableMap.of(
                  "type", EsType.LONG.getName()))

                //json fields (schema version 3)
                .put(ReconciledEntryEsBridge.Field.jsonBlob.name(), ImmutableMap.of(
                  "type", EsType.TEXT.getName()))

                .build();

  public DocumentUnderstandingKvpEsIndexManager(ClientProvider clientProvider,
                                                String indexAlias,
                                                int indexVersion) {
    super(clientProvider, indexAlias, indexVersion);
  }

  @Override
  protected Map<String, Object> getIndexProperties() {
    return DOCUMENT_EXTRACTION_PROPERTIES;
  }

  @Override
  protected boolean isMigratable(int currentVersion, int newVersion) {
    // Any other pair, such as 1 to 3 or 2 to 4, is reported as not migratable.
    return (currentVersion == 2 && newVersion == 3);
  }

  @Override
  protected boolean migrate(int currentVersion, int newVersion) {
    if (currentVersion == 2 && newVersion == 3) {
      // The request carries only the new jsonBlob property, so the fields already in the mapping
      // are left as they are.
      Map<String, Object> jsonBlob = ImmutableMap.of(
        "type", EsType.TEXT.getName());
      Map<String, Object> properties = ImmutableMap.of(
        ReconciledEntryEsBridge.Field.jsonBlob.name(), jsonBlob);
      Map<String, Object> jsonMap = ImmutableMap.of(
        "properties", properties);

      RestHighLevelClient client = clientProvider.get();
      PutMappingRequest request = new PutMappingRequest(this.getIndex())
        .source(jsonMap);
      try {
        // Success means the cluster acknowledged the mapping change. An IOException is logged and
        // reported as false, so the caller sees a failed migration instead of an exception.
        AcknowledgedResponse response = client.indices().putMapping(request, RequestOptions.DEFAULT);
        return response.isAcknowledged();
      } catch (IOException e) {
        LOG.error("Error updating schema", e);
      }
      return false;
    }
    // Unsupported version pairs leave the index untouched.
    return false;
  }
}
