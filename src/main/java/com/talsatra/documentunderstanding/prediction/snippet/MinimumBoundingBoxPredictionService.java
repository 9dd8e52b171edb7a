/*
 * Predicts detected keys for each requested string field of a custom datatype by pooling up to 100
 * stored snippets per field. getPredictions works out the field set, runs querySnippetEntries, and
 * walks the "group_by_field_names" buckets of the response one at a time. For each bucket, the
 * snippets are deserialized with inherited helpers, and each snippet's annotation boxes are
 * collapsed into one minimum bounding box. The list of boxes, together with the page that most
 * snippets point to, is used to find overlapping detected keys. Fields with no hits or no
 * overlapping key are absent from the map, which is built fresh on each call.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.boundingbox.BoundingBoxCoordinates;
import com.talsatra.documentunderstanding.boundingbox.BoundingBoxUtilities;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.core.expr.portable.assertions.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class MinimumBoundingBoxPredictionService extends AbstractSnippetEsPredictionService implements
    AtomicSnippetEsPredictionService {

  private final SearchRequestExecutor searchRequestExecutor;

  public MinimumBoundingBoxPredictionService(SearchRequestExecutor searchRequestExecutor,
      DocExtractPredictionMetricsCollector predictionMetricsCollector,
      DocumentExtractionFeatureToggles featureToggles) {
    super(PredictionType.SNIPPET, predictionMetricsCollector, featureToggles);
    this.searchRequestExecutor = searchRequestExecutor;
  }

  @Override
  public PredictionServiceAlgorithmType getPredictionType() {
    return PredictionServiceAlgorithmType.MINIMUM_BOUNDING_BOX;
  }

  @Override
  public Map<String, Collection<KeyData>> getPredictions(
      CustomDatatype customDatatype,
      Set<String> fields,
      Collection<KeyData> detectedKeys,
      boolean useFuzzyQueries) {
    Preconditions.checkNotNull(customDatatype, "type");
    Preconditions.checkNotNull(detectedKeys, "detectedKeys");
    final Map<String, Collection<KeyData>> predictionsResult = new HashMap<>();
    final String qName = customDatatype.getUnversionedQName();
    // The caller's set is copied, and a null set falls back to every STRING-typed field of the
    // datatype.
    final Set<String> fieldNames = fields != null ? new HashSet<>(fields)
        : customDatatype.getFieldNames(CustomFieldType.STRING);
    // An empty field set returns an empty map without touching Elasticsearch.
    if (fieldNames.isEmpty()) {
      return Collections.emptyMap();
    }
    final SearchResponse searchResult = querySnippetEntries(qName, fieldNames);
    // The aggregation name has to match the one built in querySnippetEntries, or this lookup finds
    // nothing.
    final ParsedStringTerms agg = searchResult.getAggregations()
        .get("group_by_field_names");
    // There is one bucket per requested field name that has at least one stored snippet. Fields
    // with none produce no bucket and so get no prediction.
    for (final Terms.Bucket bucket : agg.getBuckets()) {
      final List<SearchHit> allTopHits = getAllTopHits(bucket);
      if (allTopHits.isEmpty()) {
        continue;
      }
      final List<DeserializedSnippetPrediction> deserializedSnippetPredictions = allHitsToSnippets(
          allTopHits);
      // All boxes for this field are compared on this single page, even when some of the snippets
      // came from other pages.
      final int mostFrequentPage = getPageWithMostHits(deserializedSnippetPredictions);
      // Every snippet in a bucket shares the bucket's cdtFieldName key, so the first snippet's
      // name stands for the whole bucket. This relies on the list being non-empty.
      final String fieldName = deserializedSnippetPredictions.get(0).getCdtFieldName();
      // Each snippet becomes one box enclosing all of its annotations. For example, 40 hits give
      // 40 boxes, one per snippet, rather than one box for the whole field.
      final List<BoundingBoxCoordinates> allHitsBoundingBoxes = deserializedSnippetPredictions.stream()
          .map(entry -> BoundingBoxUtilities.computeMinimumBoundingBox(entry.getBlob().getAnnotationCoordinates()))
          .collect(Collectors.toList());
      // Detected keys are checked against the whole list of per-snippet boxes, together with the
      // chosen page.
      final Collection<KeyData> overlappingKeyData =
          retrieveListOfOverlappingKeyData(detectedKeys, allHitsBoundingBoxes, mostFrequentPage);
      if (!overlappingKeyData.isEmpty()) {
        predictionsResult.put(fieldName, overlappingKeyData);
      }
    }
    return predictionsResult;
  }


  /**
   * Queries Elasticsearch for the top annotations per cdtFieldName on top of filtered list.
   */
  private SearchResponse querySnippetEntries(final String qName,
      final Set<String> fieldNames) {
    // Create filter query that requires the entries to be snippets,
    // correspond to the provided qName, and be in the list of fieldNames provided.
    final BoolQueryBuilder fieldFilter = QueryBuilders.boolQuery()
        .filter(QueryBuilders.termQuery("_t", SnippetPredictionEsBridge.SNIPPET_ENTRY_TYPE))
        .filter(QueryBuilders.termQuery(SnippetPredictionEsBridge.Field.cdtQName.name(), qName))
        .filter(QueryBuilders.termsQuery(SnippetPredictionEsBridge.Field.cdtFieldName.name(), fieldNames));

    // Group the results by field name
    final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
        .query(fieldFilter)
        .aggregation(AggregationBuilders
            .terms("group_by_field_names")
            .field(SnippetPredictionEsBridge.Field.cdtFieldName.name())
            .size(fieldNames.size())
            .subAggregation(
                AggregationBuilders
                    .topHits("frequently_choosen")
                    .size(100)
                    .from(0)
                    .sort("_ts", SortOrder.DESC)
                    .fetchSource(
                        new String[]{SnippetPredictionEsBridge.Field.cdtFieldName.name(), SnippetPredictionEsBridge.Field.jsonBlob.name()},
                        new String[]{}
                    )
            )
        );
    // The filter matches snippet entries of this qName whose field is requested. The terms size
    // equals the field count, so no requested field's bucket is dropped. Each bucket returns up to
    // 100 hits, ordered by _ts descending and fetching only cdtFieldName and jsonBlob. That means
    // the 100 highest-_ts snippets per field feed the page vote and the box list.
    return searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
  }

}
