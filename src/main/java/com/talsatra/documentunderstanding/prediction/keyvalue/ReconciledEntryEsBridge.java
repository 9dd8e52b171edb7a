/*
 * Connects ReconciledEntry to its Elasticsearch documents. Field names the source-document fields.
 * RECONCILE_ENTRY_TYPE is the value matched against the _t field, and fromHits rebuilds entries
 * from search hits.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public final class ReconciledEntryEsBridge {
  /**
   * The simple class name, "ReconciledEntry", used to filter documents by type.
   */
  static final String RECONCILE_ENTRY_TYPE = ReconciledEntry.class.getSimpleName();

  private ReconciledEntryEsBridge() {
  }

  static List<ReconciledEntry> fromHits(SearchHits hits) {
    return Arrays.stream(hits.getHits())
        .map(ReconciledEntryEsBridge::fromHit)
        .collect(Collectors.toList());
  }

  /**
   * Rebuilt entries carry only qName, field name and key; mapping type is null, with no box and
   * page 0.
   */
  private static ReconciledEntry fromHit(SearchHit hit) {
    Map<String, Object> source = hit.getSourceAsMap();
    return new ReconciledEntry(
        (String) source.get(Field.cdtQName.name()),
        (String) source.get(Field.cdtFieldName.name()),
        (String) source.get(Field.reconciledKey.name()),
        null
    );
  }

  public enum Field {
    counter, reconciledKey, reconciledKeyNormalized, cdtQName, cdtFieldName, jsonBlob
  }
}
