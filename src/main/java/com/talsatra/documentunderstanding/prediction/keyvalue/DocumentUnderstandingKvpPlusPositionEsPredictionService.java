/*
 * Predicts which detected key on a document fills each string or boolean field of a custom data
 * type. It searches stored reconciled entries in Elasticsearch, then chooses among the detected
 * keys by page and bounding-box overlap. getPredictions first runs an exact terms search on the
 * key texts, then, if asked, a fuzzy search limited to the fields still without a prediction. Both
 * passes sort the per-field top hits by stored counter and take at most one match per field
 * through addBestMatchIfAvailable. That method shares state between the passes: it removes the
 * field from fieldNames and the chosen key from keyDataMap so neither is used again.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.documentunderstanding.boundingbox.JaccardIndexComparer;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class DocumentUnderstandingKvpPlusPositionEsPredictionService extends DocumentUnderstandingAbstractEsPredictionService {
  /**
   * Caps on how many detected keys feed each search, and on the length of an exact-match text; a
   * longer text is dropped, not truncated.
   */
  private static final int EXACT_MATCH_TEXTS_LIMIT = 1000;
  private static final int FUZZY_MATCH_TEXTS_LIMIT = 1000;
  private static final int EXACT_MATCH_TEXT_MAX_LENGTH = 500;

  /**
   * Both bounds are inclusive: a 2-character or a 51-character key is never sent to the fuzzy
   * search.
   */
  private static final int FUZZY_MATCH_TEXT_MIN_LENGTH = 3;
  private static final int FUZZY_MATCH_TEXT_MAX_LENGTH = 50;
  /**
   * Top hits fetch only these source fields. The matching loops read the field name, key and JSON
   * blob, and compareSearchHits reads the counter.
   */
  private static final String[] SOURCE_FETCH_INCLUDES = {
      ReconciledEntryEsBridge.Field.cdtFieldName.name(),
      ReconciledEntryEsBridge.Field.reconciledKey.name(),
      ReconciledEntryEsBridge.Field.counter.name(),
      ReconciledEntryEsBridge.Field.jsonBlob.name()
  };
  private SearchRequestExecutor searchRequestExecutor;

  /**
   * Registers this service with the base class as the KVP_POSITION prediction type;
   * searchRequestExecutor builds and runs every search.
   */
  public DocumentUnderstandingKvpPlusPositionEsPredictionService(SearchRequestExecutor searchRequestExecutor, DocExtractPredictionMetricsCollector predictionMetricsCollector, DocumentExtractionFeatureToggles featureToggles) {
    super(PredictionType.KVP_POSITION, predictionMetricsCollector, featureToggles);
    this.searchRequestExecutor = searchRequestExecutor;
  }

  @Override
  public Map<String, Collection<KeyData>> getPredictions(CustomDatatype customDatatype, Set<String> fields,
      Collection<KeyData> detectedKeys, boolean useFuzzyQueries) {
    Preconditions.checkNotNull(customDatatype, "type");
    Preconditions.checkNotNull(detectedKeys, "detectedKeys");

    ImmutableMap.Builder<String, Collection<KeyData>> result = ImmutableMap.builder();
    String qName = customDatatype.getUnversionedQName();

    // The caller's set is copied because matched field names are removed from fieldNames as
    // predictions are made. When fields is null, the datatype's string and boolean fields are
    // used.
    Set<String> fieldNames = fields != null ? new HashSet<>(fields) : customDatatype.getFieldNames(CustomFieldType.STRING, CustomFieldType.BOOLEAN);
    if (fieldNames.isEmpty()) {
      //ignore textblock stuffs as not supported by this prediction;
      return Collections.emptyMap();
    }

    // Exact candidates are detected keys of at most 500 characters, capped at 1000 in the
    // collection's iteration order; if none qualify, no search is made.
    Set<KeyData> filteredDetectedKeys = filterKeysForExactMatch(detectedKeys);
    if (filteredDetectedKeys.isEmpty()) {
      return Collections.emptyMap();
    }

    Set<String> keysForExactMatch = filteredDetectedKeys.stream().map(KeyData::getKey).collect(Collectors.toSet());
    // Built from all detected keys, not only the filtered ones; it maps each key text to its
    // KeyData entries and is consumed by both passes.
    Map<String, Set<KeyData>> keyDataMap = getMapOfKeyToKeyDataList(detectedKeys);
    // Fills result and shrinks fieldNames by every field it predicts.
    getExactMatches(result, qName, fieldNames, keysForExactMatch, keyDataMap);

    if (useFuzzyQueries) {
      // Every field was predicted exactly, so the fuzzy pass has nothing left to search for.
      if (fieldNames.isEmpty()) {
        return result.build();
      }

      // Fuzzy candidates come from the same texts sent to the exact search, limited to 3 to 50
      // characters.
      Set<String> keysForFuzzyMatch = filterKeysForFuzzyMatch(detectedKeys, keysForExactMatch);
      if (keysForFuzzyMatch.isEmpty()) {
        return result.build();
      }
      getFuzzyMatches(result, qName, fieldNames, keyDataMap, keysForFuzzyMatch);
    }

    return result.build();
  }

  /**
   * Runs one fuzzy search over the remaining fields and adds at most one prediction per field.
   * Hits are tried in counter order. A hit whose stored position matches no detected key leaves
   * its field open for the next hit. The count of fuzzy predictions is recorded as a product
   * metric.
   */
  private void getFuzzyMatches(ImmutableMap.Builder<String, Collection<KeyData>> result, String qName, Set<String> fieldNames, Map<String, Set<KeyData>> keyDataMap,
      Set<String> keysForFuzzyMatch) {
    final AtomicInteger fuzzyMatch = new AtomicInteger();

    SearchResponse response = searchFuzzy(qName, fieldNames, keysForFuzzyMatch);
    Set<String> foundFieldNames = new HashSet<>();
    List<SearchHit> allHits = getAllTopHits(response);
    // Hits with a higher counter come first, so the most often chosen reconciliation for a field
    // is tried before the others.
    allHits.sort((a, b) -> compareSearchHits(a.getSourceAsMap(), b.getSourceAsMap()));
    allHits.forEach(hit -> {

      Map<String, Object> source = hit.getSourceAsMap();
      String fieldName = (String) source.get(ReconciledEntryEsBridge.Field.cdtFieldName.name());

      if (foundFieldNames.contains(fieldName)) {
        //only one per field
        return;
      }

      // Each fuzzy sub-query is named after the original key text it was built from
      String reconciledKey = hit.getMatchedQueries()[0];

      // Without a JSON blob the position is null, and findBestMatch then rejects the hit.
      Object jsonBlob = source.get(ReconciledEntryEsBridge.Field.jsonBlob.name());
      KeyValueAnnotation position = jsonBlob != null ? new Gson().fromJson(jsonBlob.toString(), KeyValueAnnotation.class) : null;

      boolean found = addBestMatchIfAvailable(fieldName, result, keyDataMap, reconciledKey, position, fieldNames, fuzzyMatch);

      if (found) {
        foundFieldNames.add(fieldName);
      }
    });

    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.esMatch.kvpPlus.fuzzyCount", fuzzyMatch.get());
  }

  /**
   * Follows the same flow as the fuzzy pass. Here the key for the keyDataMap lookup is the hit's
   * stored reconciledKey, which matched one of the queried detected texts.
   */
  private void getExactMatches(ImmutableMap.Builder<String, Collection<KeyData>> result, String qName, Set<String> fieldNames, Set<String> keysForExactMatch,
      Map<String, Set<KeyData>> keyDataMap) {

    final AtomicInteger exactMatch = new AtomicInteger();

    SearchResponse resp = searchExact(qName, fieldNames, keysForExactMatch);

    Set<String> foundFieldNames = new HashSet<>();
    List<SearchHit> allHits = getAllTopHits(resp);
    allHits.sort((a, b) -> compareSearchHits(a.getSourceAsMap(), b.getSourceAsMap()));
    allHits.forEach(hit -> {

      Map<String, Object> source = hit.getSourceAsMap();
      String fieldName = (String) source.get(ReconciledEntryEsBridge.Field.cdtFieldName.name());

      if (foundFieldNames.contains(fieldName)) {
        return;
      }

      String reconciledKey = (String) source.get(ReconciledEntryEsBridge.Field.reconciledKey.name());

      Object jsonBlob = source.get(ReconciledEntryEsBridge.Field.jsonBlob.name());
      final KeyValueAnnotation position = jsonBlob != null ? new Gson().fromJson(jsonBlob.toString(), KeyValueAnnotation.class) : null;

      boolean found = addBestMatchIfAvailable(fieldName, result, keyDataMap, reconciledKey, position, fieldNames, exactMatch);
      if (found) {
        foundFieldNames.add(fieldName);
      }
    });

    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.esMatch.kvpPlus.exactCount", exactMatch.get());
  }

  /**
   * Orders hits by counter, highest first, and puts hits that have a counter before hits that lack
   * one; two hits without counters compare equal. For counters 5 and 2, Integer.compare(2, 5) is
   * negative, so the hit with 5 sorts first.
   */
  int compareSearchHits(Map<String, Object> aMap, Map<String, Object> bMap) {
    boolean aHasCount = aMap.containsKey(ReconciledEntryEsBridge.Field.counter.name());
    boolean bHasCount = bMap.containsKey(ReconciledEntryEsBridge.Field.counter.name());


    if (aHasCount && bHasCount) {
      int aCount = (int) aMap.get(ReconciledEntryEsBridge.Field.counter.name());
      int bCount = (int) bMap.get(ReconciledEntryEsBridge.Field.counter.name());

      return Integer.compare(bCount, aCount);
    } else if (aHasCount) {
      return -1;
    } else if (bHasCount) {
      return 1;
    }

    return 0;
  }


  /**
   * Among the detected keys with this text on the stored page, picks the one whose box has the
   * largest Jaccard index with the stored box. The first contender is taken outright and is
   * replaced only by a strictly larger index, so ties keep whichever came first in the set's
   * iteration order. For indices 0.2 and 0.6 the 0.6 key wins. If every index is 0, or no key is
   * on that page, the result is null.
   */
  private KeyData findBestMatch(Map<String, Set<KeyData>> keyDataMap, String reconciledKey, KeyValueAnnotation position) {
    if (position == null) {
      return null;
    }

    // Amongst the keys that share the detected field's reconciled key and page, find the one whose bounding box most
    // closely resembles that of the detected field
    Set<KeyData> contenders = keyDataMap.get(reconciledKey).stream()
        .filter(contender -> contender.getPage().equals(position.getPage()))
        .collect(Collectors.toSet());

    KeyData bestMatch = null;
    double bestComparison = 0.0D;
    for (KeyData key : contenders) {
      double comparison = JaccardIndexComparer.computeJaccardIndex(position.getAnnotationCoordinates(), key.getAnnotationBoundingBox());
      if (bestMatch == null || comparison > bestComparison) {
        bestMatch = key;
        bestComparison = comparison;
      }
    }

    return bestComparison > 0D ? bestMatch : null;
  }

  /**
   * On a match, records a single-key prediction for the field and drops the field from fieldNames
   * so later searches exclude it. It also removes the key from keyDataMap so no other field can
   * claim the same detected key. Dropping the field keeps result from receiving the same field
   * twice, which would make ImmutableMap.Builder.build throw.
   */
  private boolean addBestMatchIfAvailable(String fieldName,
      ImmutableMap.Builder<String, Collection<KeyData>> result,
      Map<String, Set<KeyData>> keyDataMap,
      String reconciledKey,
      KeyValueAnnotation position, Set<String> fieldNames, AtomicInteger matchCount) {

    KeyData match = findBestMatch(keyDataMap, reconciledKey, position);
    if (match != null) {
      result.put(fieldName, ImmutableList.of(match));
      fieldNames.remove(fieldName);
      matchCount.getAndIncrement();
      keyDataMap.get(reconciledKey).remove(match);
    }
    return match != null;
  }

  /**
   * Groups detected keys by exact key text; KeyData entries that are equal collapse into one
   * within a set.
   */
  private Map<String, Set<KeyData>> getMapOfKeyToKeyDataList(Collection<KeyData> detectedKeys) {
    Map<String, Set<KeyData>> keyDataMap = new HashMap<>();
    for (KeyData key : detectedKeys) {
      if (keyDataMap.containsKey(key.getKey())) {
        keyDataMap.get(key.getKey()).add(key);
      } else {
        Set<KeyData> matchingKeys = new HashSet<>();
        matchingKeys.add(key);
        keyDataMap.put(key.getKey(), matchingKeys);
      }
    }
    return keyDataMap;
  }

  /**
   * Searches this datatype's entries whose reconciledKey is one of the texts. Hits are bucketed by
   * CDT field name, with room for one bucket per requested field, and each bucket keeps top hits
   * sorted by counter, highest first.
   */
  SearchResponse searchExact(String qName, Set<String> fieldNames, Set<String> keysToMatch) {
    TermsQueryBuilder query = QueryBuilders.termsQuery(ReconciledEntryEsBridge.Field.reconciledKey.name(), keysToMatch);
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
        .query(filter(qName, fieldNames, query))
        .aggregation(
            AggregationBuilders.terms("group_by_field_names")
                .field(ReconciledEntryEsBridge.Field.cdtFieldName.name())
                .size(fieldNames.size())
                .subAggregation(
                    AggregationBuilders.topHits("frequently_choosen")
                        .from(0)
                        .sort(SortBuilders.fieldSort(ReconciledEntryEsBridge.Field.counter.name()).order(SortOrder.DESC))
                        .fetchSource(SOURCE_FETCH_INCLUDES, new String[0])));

    return searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
  }

  /**
   * Builds one fuzzy sub-query per text on the normalized key and combines them with dis_max, so a
   * document scores by its best-matching sub-query; top hits per field are then sorted by that
   * score.
   */
  SearchResponse searchFuzzy(String qName, Set<String> fieldNames, Set<String> keysToFuzzyMatch) {

    DisMaxQueryBuilder query = QueryBuilders.disMaxQuery();
    for (String text : keysToFuzzyMatch) {
      // Normalizes the same way ReconciledEntry does (trim, collapse whitespace, lower-case) so
      // the text compares with the stored reconciledKeyNormalized.
      String normalizedText = StringUtils.normalizeSpace(text).toLowerCase();

      // One edit is allowed, the first two characters must match exactly, and swapping adjacent
      // characters counts as one edit. For example, "invoce no" matches "invoice no" by one
      // insertion, with the prefix "in" intact.
      query.add(QueryBuilders.fuzzyQuery(ReconciledEntryEsBridge.Field.reconciledKeyNormalized.name(), normalizedText)
          .fuzziness(Fuzziness.ONE)
          .prefixLength(2)
          .transpositions(true)
          .queryName(text));
    }

    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
        .query(filter(qName, fieldNames, query))
        .aggregation(
            AggregationBuilders.terms("group_by_field_names")
                .field(ReconciledEntryEsBridge.Field.cdtFieldName.name())
                .size(fieldNames.size())
                .subAggregation(
                    AggregationBuilders.topHits("frequently_choosen")
                        .from(0)
                        .sort(SortBuilders.scoreSort())
                        .fetchSource(SOURCE_FETCH_INCLUDES, new String[0])));

    return searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
  }

  /**
   * The filter clauses limit results to reconciled-entry documents of this datatype and the given
   * fields without affecting scores; only the must clause scores.
   */
  private QueryBuilder filter(String qName, Set<String> fieldNames, QueryBuilder must) {
    return QueryBuilders.boolQuery()
        .filter(QueryBuilders.termQuery("_t", ReconciledEntryEsBridge.RECONCILE_ENTRY_TYPE))
        .filter(QueryBuilders.termQuery(ReconciledEntryEsBridge.Field.cdtQName.name(), qName))
        .filter(QueryBuilders.termsQuery(ReconciledEntryEsBridge.Field.cdtFieldName.name(), fieldNames))
        .must(must);
  }

  /**
   * The limit counts KeyData entries, not distinct texts, so repeated texts use up the 1000 slots.
   */
  private Set<KeyData> filterKeysForExactMatch(Collection<KeyData> keys) {
    return keys.stream()
        .filter(keyData -> keyData.getKey().length() <= EXACT_MATCH_TEXT_MAX_LENGTH)
        .limit(EXACT_MATCH_TEXTS_LIMIT)
        .collect(Collectors.toSet());
  }

  /**
   * Keeps keys whose text is in the given set and is 3 to 50 characters long, then sorts by page
   * so keys on earlier pages survive the 1000 limit. Returns the distinct texts.
   */
  private Set<String> filterKeysForFuzzyMatch(Collection<KeyData> keys, Set<String> unmatchedKeys) {
    return keys.stream()
        .filter(d -> unmatchedKeys.contains(d.getKey()))
        .filter(d -> d.getKey().length() >= FUZZY_MATCH_TEXT_MIN_LENGTH)
        .filter(d -> d.getKey().length() <= FUZZY_MATCH_TEXT_MAX_LENGTH)
        .sorted(Comparator.comparingInt(KeyData::getPage))
        .limit(FUZZY_MATCH_TEXTS_LIMIT)
        .map(KeyData::getKey)
        .collect(Collectors.toSet());
  }
}
