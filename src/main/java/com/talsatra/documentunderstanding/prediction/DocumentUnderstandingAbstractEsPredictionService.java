/*
 * Base class for Elasticsearch prediction services. predict gates on the prediction type, extracts
 * key data from the OCR result, delegates to getPredictions and records the call's duration with
 * the metrics collector. Helpers read a response grouped by a string terms aggregation under
 * GROUP_BY_ALIAS, where each bucket holds a top-hits sub-aggregation under TOP_HITS_ALIAS, and
 * return either the first hit per bucket or every hit.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.common.monitoring.Stopwatch;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.TopHits;

public abstract class DocumentUnderstandingAbstractEsPredictionService implements PredictionService {

  private static final Logger LOG = Logger.getLogger(DocumentUnderstandingAbstractEsPredictionService.class);
  /**
   * These aliases must match the aggregation names in the search response, because the readers
   * look the aggregations up by these names.
   */
  protected static final String TOP_HITS_ALIAS = "frequently_choosen";
  protected static final String GROUP_BY_ALIAS = "group_by_field_names";

  private final DocumentExtractionFeatureToggles featureToggles;
  private final DocExtractPredictionMetricsCollector predictionMetricsCollector;
  private final PredictionType predictionType;

  protected DocumentUnderstandingAbstractEsPredictionService(final PredictionType predictionType,
      final DocExtractPredictionMetricsCollector predictionMetricsCollector,
      final DocumentExtractionFeatureToggles featureToggles) {
    this.predictionType = predictionType;
    this.predictionMetricsCollector = predictionMetricsCollector;
    this.featureToggles = featureToggles;
  }

  public List<SearchHit> getTopHits(SearchResponse response) {
    return getTopHits(response, false);
  }

  protected List<SearchHit> getAllTopHits(SearchResponse response) {
    return getTopHits(response, true);
  }

  /**
   * Hits are collected in bucket order. With buckets holding 3 and 2 hits, first-hit mode returns
   * 2 hits and all-hits mode returns 5. First-hit mode needs every bucket to have at least one
   * hit, or get(0) throws.
   */
  private List<SearchHit> getTopHits(final SearchResponse response, boolean includeAllHits) {
    final ArrayList<SearchHit> hits = new ArrayList<>();
    // The cast requires the group-by aggregation to be of string terms.
    final ParsedStringTerms agg = response.getAggregations().get(GROUP_BY_ALIAS);
    for (final Terms.Bucket bucket : agg.getBuckets()) {
      if (includeAllHits) {
        hits.addAll(getAllTopHits(bucket));
      } else {
        hits.add(getAllTopHits(bucket).get(0));
      }
    }
    return hits;
  }

  protected List<SearchHit> getAllTopHits(Terms.Bucket bucket) {
    final TopHits topHits = bucket.getAggregations().get(TOP_HITS_ALIAS);
    return Arrays.asList(topHits.getHits().getHits());
  }

  @Override
  public boolean doReconciliationsExist(CustomDatatype customDatatype) {
    // Always assume a reconciliation exists.
    return true;
  }

  @Override
  public Map<String, Collection<KeyData>> predict(OcrResult interpretedResults, Set<String> fields,
      double confidenceThreshold, CustomDatatype customDatatype, boolean useStructuredInfo,
      boolean useFuzzyQueries) {
    // SNIPPET and KVP_POSITION predictions are skipped without structured info. This happens
    // before the stopwatch starts, so no duration is recorded for them.
    if (!useStructuredInfo
        && (predictionType == PredictionType.SNIPPET || predictionType == PredictionType.KVP_POSITION)) {
      return ImmutableMap.of();
    }
    // Key extraction runs outside the try block, so its exceptions reach the caller and are not
    // timed.
    Collection<KeyData> detectedKeys = interpretedResults.extractKeyData(predictionType, confidenceThreshold);
    Stopwatch stopwatch = new Stopwatch();
    try {
      if (doReconciliationsExist(customDatatype)) {
        return getPredictions(customDatatype, fields, detectedKeys, useFuzzyQueries);
      } else {
        return ImmutableMap.of();
      }
    } catch (Exception e) {
      LOG.error("Unable to query ES and build predictions using predictor type (" + predictionType
          + ") and " + detectedKeys.size() + " detected keys.", e);
      return ImmutableMap.of();
    } finally {
      // Every path through the try, including exceptions, records its duration here.
      long timeElapsed = stopwatch.measureMillis();
      predictionMetricsCollector.recordPredictionDuration(predictionType, timeElapsed);
    }
  }

  protected DocumentExtractionFeatureToggles getFeatureToggles() {
    return featureToggles;
  }
}
