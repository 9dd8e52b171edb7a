/*
 * Predicts which detected document keys fill which fields of a datatype by searching previously
 * reconciled entries in Elasticsearch. getPredictions first runs an exact search on the raw key
 * texts, then optionally a fuzzy search on normalized texts for the fields still unmatched. Both
 * searches filter on the unversioned type name and the candidate field names, and they group hits
 * by field, keeping one top hit per field. The collected field-to-key pairs are then resolved back
 * to the first detected KeyData with the same key text. doReconciliationsExist only checks whether
 * any reconciled entry is stored for a type.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingAbstractEsPredictionService;
import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.expr.portable.assertions.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Document extraction prediction service implementation using Elastic search to provide machine learned matching.
 */
public class DocumentUnderstandingKvpEsPredictionService extends DocumentUnderstandingAbstractEsPredictionService {

  /**
   * Key length bounds and counts for each search: exact keys must be 1 to 500 characters and fuzzy
   * keys 3 to 50, and each search takes at most 1000 keys.
   */
  private static final int EXACT_MATCH_TEXT_MIN_LENGTH = 0;
  private static final int EXACT_MATCH_TEXT_MAX_LENGTH = 500;
  private static final int EXACT_MATCH_TEXTS_LIMIT = 1000;
  private static final int FUZZY_MATCH_TEXTS_LIMIT = 1000;
  private static final int FUZZY_MATCH_TEXT_MAX_LENGTH = 50;
  private static final int FUZZY_MATCH_TEXT_MIN_LENGTH = 3;
  /**
   * Source fields that the fuzzy search's top hit returns. counter is not needed here because
   * fuzzy hits are ranked by score.
   */
  private final static String[] SOURCE_FETCH_INCLUDES = {
    ReconciledEntryEsBridge.Field.cdtFieldName.name(),
    ReconciledEntryEsBridge.Field.reconciledKey.name()
  };

  private final SearchRequestExecutor searchRequestExecutor;

  public DocumentUnderstandingKvpEsPredictionService(SearchRequestExecutor searchRequestExecutor,
                                                     DocExtractPredictionMetricsCollector predictionMetricsCollector,
                                                     DocumentExtractionFeatureToggles featureToggles) {
    super(PredictionType.KVP, predictionMetricsCollector, featureToggles);
    this.searchRequestExecutor = searchRequestExecutor;
  }

  @Override
  public Map<String, Collection<KeyData>> getPredictions(CustomDatatype customDatatype, Set<String> fields, Collection<KeyData> detectedKeys, boolean useFuzzyQueries) {
    Preconditions.checkNotNull(customDatatype, "type");
    Preconditions.checkNotNull(detectedKeys, "detectedKeys");

    ImmutableMap.Builder<String, String> result = ImmutableMap.builder();

    String qName = customDatatype.getUnversionedQName();

    // An explicit field set is copied because matched names are removed from it below. Without
    // one, every STRING and BOOLEAN field of the type is a candidate.
    Set<String> fieldNames = fields != null ? new HashSet<>(fields) : customDatatype.getFieldNames(CustomFieldType.STRING, CustomFieldType.BOOLEAN);

    if (fieldNames.isEmpty()) {
      return Collections.emptyMap();
    }

    // With no usable keys there is nothing to search, so no request is sent.
    Set<String> keysForExactMatch = filterKeysForExactMatch(detectedKeys);
    if(keysForExactMatch.isEmpty()) {
      return Collections.emptyMap();
    }

    AtomicInteger exactMatch = new AtomicInteger();
    SearchResponse resp = searchExact(qName, fieldNames, keysForExactMatch);
    // Each hit fixes one field: its stored reconciledKey becomes the prediction, and the field is
    // removed so the fuzzy search only asks about fields still open. This also keeps the fuzzy
    // stage from adding a second entry for a field already in the builder, which
    // ImmutableMap.Builder.build rejects.
    getTopHits(resp)
      .forEach(hit -> {
        Map<String, Object> source = hit.getSourceAsMap();
        String fieldName = (String) source.get(ReconciledEntryEsBridge.Field.cdtFieldName.name());
        String reconciledKey = (String) source.get(ReconciledEntryEsBridge.Field.reconciledKey.name());
        result.put(fieldName, reconciledKey);
        fieldNames.remove(fieldName);
        exactMatch.getAndIncrement();
      });

    // Records how many fields the exact search filled.
    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.esMatch.exactCount", exactMatch.get());

    if (useFuzzyQueries) {
      // Every field is already matched, so the fuzzy search is skipped.
      if (fieldNames.isEmpty()) {
        return buildPredictionResults(detectedKeys, result);
      }

      // Only keys that were exact-match candidates and are 3 to 50 characters long are tried again
      // fuzzily.
      Set<String> keysForFuzzyMatch = filterKeysForFuzzyMatch(detectedKeys, keysForExactMatch);
      if (keysForFuzzyMatch.isEmpty()) {
        return buildPredictionResults(detectedKeys, result);
      }

      AtomicInteger fuzzyMatch = new AtomicInteger();
      SearchResponse response = searchFuzzy(qName, fieldNames, keysForFuzzyMatch);
      getTopHits(response)
        .forEach(hit -> {
          Map<String, Object> source = hit.getSourceAsMap();
          String fieldName = (String) source.get(ReconciledEntryEsBridge.Field.cdtFieldName.name());
          // Each fuzzy clause is named with its original key text, so the first matched query name
          // gives back the detected key that matched, not the normalized text.
          String reconciledKey = hit.getMatchedQueries()[0];
          result.put(fieldName, reconciledKey);
          fieldNames.remove(fieldName);
          fuzzyMatch.getAndIncrement();
        });

      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.esMatch.fuzzyCount", fuzzyMatch.get());
    }

    return buildPredictionResults(detectedKeys, result);
  }

  @Override
  public boolean doReconciliationsExist(CustomDatatype customDatatype) {
    Preconditions.checkNotNull(ReconciledEntryEsBridge.Field.cdtQName, "cdtQName");

    String qName = customDatatype.getUnversionedQName();

    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery("_t", ReconciledEntryEsBridge.RECONCILE_ENTRY_TYPE))
      .filter(QueryBuilders.termQuery(ReconciledEntryEsBridge.Field.cdtQName.name(), qName));

    // No documents or scores are needed. Size 0 returns only the hit count, and terminateAfter 1
    // lets each shard stop at its first match, which is enough to tell zero from non-zero.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .query(boolQuery)
      .trackTotalHits(true)
      .fetchSource(false)
      .trackScores(false)
      .size(0)
      .terminateAfter(1);

    SearchResponse response = searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
    long totalHits = response.getHits().getTotalHits().value;

    return totalHits > 0;
  }

  private Map<String, Collection<KeyData>> buildPredictionResults(Collection<KeyData> detectedKeys, ImmutableMap.Builder<String, String> result) {
    Map<String, String> predictionResults = result.build();
    return getFieldNamesToKeyData(detectedKeys, predictionResults);
  }

  SearchResponse searchExact(String qName, Set<String> fieldNames, Set<String> keysToMatch) {
    // The terms query matches stored reconciled keys that equal any of the raw detected key texts.
    TermsQueryBuilder query = QueryBuilders.termsQuery(ReconciledEntryEsBridge.Field.reconciledKey.name(), keysToMatch);

    // There is one bucket per candidate field, and within each bucket the entry with the highest
    // counter wins. For example, between entries with counters 5 and 2, the one with 5 is
    // returned.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .query(filter(qName, fieldNames, query))
      .aggregation(AggregationBuilders.terms("group_by_field_names")
        .field(ReconciledEntryEsBridge.Field.cdtFieldName.name())
        .size(fieldNames.size())
        //top 1 - to choose most frequent predicted value
        .subAggregation(AggregationBuilders.topHits("frequently_choosen")
          .size(1)
          .from(0)
          .sort(SortBuilders.fieldSort(ReconciledEntryEsBridge.Field.counter.name()).order(SortOrder.DESC))
          .fetchSource(
            new String[]{
              ReconciledEntryEsBridge.Field.cdtFieldName.name(),
              ReconciledEntryEsBridge.Field.reconciledKey.name(),
              ReconciledEntryEsBridge.Field.counter.name()
            },
            new String[]{})));

    return searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
  }

  SearchResponse searchFuzzy(String qName, Set<String> fieldNames, Set<String> keysToFuzzyMatch) {
    DisMaxQueryBuilder query = QueryBuilders.disMaxQuery();
    for (String text : keysToFuzzyMatch) {
      // Whitespace is trimmed and collapsed and case is lowered, so "  Invoice   No " is searched
      // as "invoice no".
      String normalizedText = StringUtils.normalizeSpace(text).toLowerCase();
      // Each clause allows one edit, counts a swap of adjacent characters as one edit, and
      // requires the first two characters to match exactly. dis_max scores a document by its best
      // clause.
      query.add(
        QueryBuilders.fuzzyQuery(ReconciledEntryEsBridge.Field.reconciledKeyNormalized.name(), normalizedText)
          .fuzziness(Fuzziness.ONE)
          .prefixLength(2)
          .transpositions(true)
          .queryName(text)
      );
    }

    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .query(filter(qName, fieldNames, query))
      .aggregation(AggregationBuilders.terms("group_by_field_names")
        .field(ReconciledEntryEsBridge.Field.cdtFieldName.name())
        .size(fieldNames.size())
        //top 1 - to choose most relevant predicted value
        .subAggregation(AggregationBuilders.topHits("frequently_choosen")
          .size(1)
          .from(0)
          .sort(SortBuilders.scoreSort())
          .fetchSource(
            SOURCE_FETCH_INCLUDES,
            new String[]{})));

    return searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
  }

  /**
   * The shared filters restrict hits to reconciled entries of this type and the candidate fields,
   * and only the must clause affects scoring.
   */
  private QueryBuilder filter(String qName, Set<String> fieldNames, QueryBuilder must) {
    return QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery("_t", ReconciledEntryEsBridge.RECONCILE_ENTRY_TYPE))
      .filter(QueryBuilders.termQuery(ReconciledEntryEsBridge.Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termsQuery(ReconciledEntryEsBridge.Field.cdtFieldName.name(), fieldNames))
      .must(must);
  }

  private Set<String> filterKeysForExactMatch(Collection<KeyData> keys) {
    // Empty keys and keys over 500 characters are dropped. The limit applies before the set
    // removes duplicates, so fewer than 1000 distinct keys can remain.
    return keys.stream()
      .map(KeyData::getKey)
      .filter(key -> key.length() > EXACT_MATCH_TEXT_MIN_LENGTH)
      .filter(key -> key.length() <= EXACT_MATCH_TEXT_MAX_LENGTH)
      .limit(EXACT_MATCH_TEXTS_LIMIT)
      .collect(Collectors.toSet());
  }

  private Set<String> filterKeysForFuzzyMatch(Collection<KeyData> keys, Set<String> unmatchedKeys) {
    // Keys are ordered by page before the limit, so with more than 1000 candidates the keys on
    // earlier pages are kept.
    return keys.stream()
      .filter(d -> unmatchedKeys.contains(d.getKey()))
      .filter(d -> d.getKey().length() >= FUZZY_MATCH_TEXT_MIN_LENGTH)
      .filter(d -> d.getKey().length() <= FUZZY_MATCH_TEXT_MAX_LENGTH)
      .sorted(Comparator.comparingInt(KeyData::getPage))
      .limit(FUZZY_MATCH_TEXTS_LIMIT)
      .map(KeyData::getKey)
      .collect(Collectors.toSet());
  }

  Map<String, Collection<KeyData>> getFieldNamesToKeyData(Collection<KeyData> keyValueDataList,
                                                          Map<String, String> predictedKeysForFields) {
    // For each predicted field, the first detected KeyData whose key equals the predicted text is
    // used, and each field maps to a one-element list. A field whose text matches no detected key
    // is left out.
    return predictedKeysForFields.entrySet().stream()
      .map(predictedKeyEntry -> new AbstractMap.SimpleEntry<>(predictedKeyEntry.getKey(),
        keyValueDataList.stream().filter(keyData -> keyData.getKey().equals(predictedKeyEntry.getValue())).findFirst()))
      .filter(fieldToValueEntry -> fieldToValueEntry.getValue().isPresent())
      .collect(Collectors.toMap(Map.Entry::getKey, entry -> Collections.singletonList(entry.getValue().get())));
  }
}
