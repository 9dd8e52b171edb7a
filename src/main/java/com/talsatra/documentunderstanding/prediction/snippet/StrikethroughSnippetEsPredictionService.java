/*
 * Predicts which detected OCR keys are struck through by reusing stored snippet annotations. For a
 * datatype, it picks the requested field names, or the datatype's string fields, and asks
 * Elasticsearch for the highest-counter snippet entry per field. Each stored annotation box is
 * flattened to a horizontal line at its vertical middle, and the detected keys crossing that line
 * on the snippet's page are gathered. The result maps each field name to the de-duplicated union
 * of crossed keys, and fields with no crossed key are left out.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;
import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Uses stored snippet annotations to predict if an OCR'd line or alternative is struckthrough
 */
public class StrikethroughSnippetEsPredictionService extends AbstractSnippetEsPredictionService implements AtomicSnippetEsPredictionService {
    /**
     * Kept here because the query is built and run in this class; the metrics collector and
     * toggles go only to the superclass.
     */
    private final SearchRequestExecutor searchRequestExecutor;

    public StrikethroughSnippetEsPredictionService(
        final SearchRequestExecutor searchRequestExecutor,
        final DocExtractPredictionMetricsCollector predictionMetricsCollector,
        final DocumentExtractionFeatureToggles featureToggles
    ) {
        // The common PredictionType is SNIPPET, while getPredictionType reports the more specific
        // STRIKETHROUGH algorithm.
        super(PredictionType.SNIPPET, predictionMetricsCollector, featureToggles);
        this.searchRequestExecutor = searchRequestExecutor;
    }

    @Override
    public PredictionServiceAlgorithmType getPredictionType() {
        // Lets the composite snippet service tell this algorithm apart from the others in its
        // injected list.
        return PredictionServiceAlgorithmType.STRIKETHROUGH;
    }

    @Override
    public Map<String, Collection<KeyData>> getPredictions(
        CustomDatatype customDatatype,
        Set<String> fields,
        Collection<KeyData> detectedKeys,
        boolean useFuzzyQueries
    ) {
        // Filled per field inside the loop below; a field only gets an entry when at least one key
        // overlaps.
        final Map<String, Collection<KeyData>> predictionsResult = new HashMap<>();

        final String qName = customDatatype.getUnversionedQName();
        // Given fields are copied into a new set; when fields is null, the datatype's STRING
        // fields are used, so non-string fields are never queried by default.
        final Set<String> fieldNames = fields != null ? new HashSet<>(fields) : customDatatype.getFieldNames(CustomFieldType.STRING);
        // With no fields there is nothing to aggregate, and the terms aggregation size would be
        // zero, so an empty immutable map is returned before any search.
        if (fieldNames.isEmpty()) {
            return Collections.emptyMap();
        }

        // The search returns, at most, the single highest-counter entry for each requested field.
        final SearchResponse searchResult = querySnippetEntries(qName, fieldNames);
        final List<SearchHit> topHits = getTopHits(searchResult);
        List<DeserializedSnippetPrediction> deserializedSnippetPredictions = allHitsToSnippets(topHits);
        deserializedSnippetPredictions.stream()
            .forEach(
            deserializedSnippetPrediction -> {
                // Every stored annotation box of this snippet becomes a zero-height line at its
                // vertical midpoint.
                final List<AnnotationBoundingBox> strikethroughs = deserializedSnippetPrediction.getBlob()
                    .getAnnotationCoordinates()
                    .stream().map(this::convertToStrikethrough)
                    .collect(Collectors.toList());
                // Each line is checked alone, as a one-element list, so every line gets its own
                // overlap collection; lines that cross no key are dropped.
                List<Collection<KeyData>> overlaps = strikethroughs.stream().map(strikethrough -> {
                        // For each strikethrough area associated with the field, compute the set of keys that intersect it.
                        return retrieveListOfOverlappingKeyData(
                            detectedKeys,
                            ImmutableList.of(strikethrough),
                            deserializedSnippetPrediction.getBlob().getPage()
                        );
                    }).filter(c -> !c.isEmpty())
                    .collect(Collectors.toList());
                // Take the union of the intersected KeyData for each strikethrough. This suppresses duplicates.
                if (!overlaps.isEmpty() && !strikethroughs.isEmpty()) {
                    // A LinkedHashSet accumulator keeps the first-seen order of keys and stores a
                    // key hit by two lines only once.
                    final Collection<KeyData> overlappingKeyData = overlaps.stream()
                        .reduce(
                        new LinkedHashSet<>(),
                        (acc, overlappingKeys) -> {
                            acc.addAll(overlappingKeys);
                            return acc;
                        }
                    );
                    // The field name from the stored entry is the result key, so results use the
                    // stored field names rather than the requested set.
                    if (!overlappingKeyData.isEmpty()) {
                        predictionsResult.put(deserializedSnippetPrediction.getCdtFieldName(), overlappingKeyData);
                    }
                }
            });
        return predictionsResult;
    }

    // Collapses a provided rectangular bounding box around a strikethrough into an effective
    // bounding box around the middle y-value of the bounding box.
    private AnnotationBoundingBox convertToStrikethrough(AnnotationBoundingBox boundingBox) {
        // For a box from (10, 20) to (50, 30) the midpoint is 25, giving a line from (10, 25) to
        // (50, 25); only keys crossing that middle line count, not keys merely touching the box's
        // top or bottom.
        double midPoint = (boundingBox.getTopLeft().getY() + boundingBox.getBottomRight().getY()) / 2.0;
        return new AnnotationBoundingBox(
            new XYCoordinate(boundingBox.getTopLeft().getX(), midPoint),
            new XYCoordinate(boundingBox.getBottomRight().getX(), midPoint)
        );
    }

    private SearchResponse querySnippetEntries(
        final String qName,
        final Set<String> fieldNames
    ) {

        // Restricts hits to snippet entries for this qName whose field name is one of the
        // requested fields.
        final BoolQueryBuilder fieldFilter = QueryBuilders.boolQuery()
            .filter(QueryBuilders.termQuery("_t", SnippetPredictionEsBridge.SNIPPET_ENTRY_TYPE))
            .filter(QueryBuilders.termQuery(SnippetPredictionEsBridge.Field.cdtQName.name(), qName))
            .filter(QueryBuilders.termsQuery(SnippetPredictionEsBridge.Field.cdtFieldName.name(), fieldNames));

        // Buckets by field name with one bucket per requested field, and keeps only the top hit by
        // descending counter, fetching just the field name and JSON blob for deserialization.
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(fieldFilter)
            .aggregation(
                AggregationBuilders.terms("group_by_field_names").field(SnippetPredictionEsBridge.Field.cdtFieldName.name())
                    .size(fieldNames.size())
                    .subAggregation(
                        AggregationBuilders.topHits("frequently_choosen")
                            .size(1)
                            .from(0)
                            .sort(SortBuilders.fieldSort(SnippetPredictionEsBridge.Field.counter.name()).order(SortOrder.DESC))
                            .fetchSource(new String[]{SnippetPredictionEsBridge.Field.cdtFieldName.name(),
                                SnippetPredictionEsBridge.Field.jsonBlob.name()},
                                new String[]{})
                    )
            );

        // The request is built and run by the shared executor, which owns the index and client
        // details.
        return searchRequestExecutor.execute(searchRequestExecutor.buildSearchRequest(searchSourceBuilder));
    }
}
