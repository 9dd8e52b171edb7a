package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.boundingbox.BoundingBoxCoordinates;
import com.talsatra.documentunderstanding.boundingbox.BoundingBoxUtilities;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.TokenData;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingAbstractEsPredictionService;
import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.elasticsearch.search.SearchHit;

/**
 * Abstract class for Snippet ElasticSearch prediction services; contains common utility methods.
 */
public abstract class AbstractSnippetEsPredictionService extends DocumentUnderstandingAbstractEsPredictionService {

  protected AbstractSnippetEsPredictionService(PredictionType predictionType, DocExtractPredictionMetricsCollector predictionMetricsCollector,
                                               DocumentExtractionFeatureToggles featureToggles) {
    super(predictionType, predictionMetricsCollector, featureToggles);
  }

  /**
   * Determine which KV Pairs (or lines from getTokens() results) overlap with the stored snippet selection.
   * @param detectedKeys
   * @param storedAnnotationCoordinates
   * @param page
   * @return List of key data.
   */
  protected Collection<KeyData> retrieveListOfOverlappingKeyData(Collection<KeyData> detectedKeys,
                                                                     List<? extends BoundingBoxCoordinates> storedAnnotationCoordinates,
                                                                     Integer page) {
    BoundingBoxCoordinates calculatedSelectionBoundingBox = BoundingBoxUtilities.computeMinimumBoundingBox(storedAnnotationCoordinates);
    return detectedKeys.stream()
      .map(detectedKey -> ((TokenData)detectedKey))
      .filter(detectedLine -> detectedLine.getPage().equals(page))
      .filter(detectedLine -> BoundingBoxUtilities.isOverlapping(calculatedSelectionBoundingBox, detectedLine.getAnnotationBoundingBox()))
      .collect(Collectors.toList());
  }

  /**
   * Transform the query hits to a list of DeserializedSnippetPredictions (which separate the metadata guiding reconciliation calculation and the
   * core Snippet bounding box selection and phrase).
   * @param allTopHits
   * @return List of deserialized snippet predictions.
   */
  protected List<DeserializedSnippetPrediction> allHitsToSnippets(List<SearchHit> allTopHits) {
    Gson gson = new Gson();
    final AtomicInteger hits = new AtomicInteger();

    List<DeserializedSnippetPrediction> snippetPredictionList = allTopHits.stream().map(hit -> {
      Map<String, Object> source = hit.getSourceAsMap();

      String jsonBlob = (String)source.get(SnippetPredictionEsBridge.Field.jsonBlob.name());
      String cdtFieldName = (String)source.get(SnippetPredictionEsBridge.Field.cdtFieldName.name());
      String cdtQName = (String)source.get(SnippetPredictionEsBridge.Field.cdtQName.name());

      SnippetJsonBlob deserializedJsonBlob = gson.fromJson(jsonBlob, SnippetJsonBlob.class);

      hits.incrementAndGet();

      return new DeserializedSnippetPrediction(cdtQName, cdtFieldName, deserializedJsonBlob);
    }).collect(Collectors.toList());

    ProductMetricsAggregatedDataCollector
      .recordData("documentExtraction.execution.mapping.esMatch.snippetCount", hits.get());

    return snippetPredictionList;
  }

  /**
   * Data structure to represent retrieved snippet predictions.
   *  Note: Possibly a performance opportunity to promote this to a parsed representation of the es record.
   */
  protected static class DeserializedSnippetPrediction {
    private final String cdtQName;
    private final String cdtFieldName;
    private final SnippetJsonBlob blob;

    public String getCdtQName() {
      return cdtQName;
    }

    public String getCdtFieldName() {
      return cdtFieldName;
    }

    public SnippetJsonBlob getBlob() {
      return blob;
    }

    public DeserializedSnippetPrediction(String cdtQName, String cdtFieldName, SnippetJsonBlob blob) {
      this.cdtQName = cdtQName;
      this.cdtFieldName = cdtFieldName;
      this.blob = blob;
    }

  }

  /**
   * Extracts the page with the most hits.  In the case where the same page is in all of the EsResults, this would
   *        return the intersection of the 'why' and 'where'
   * @param snippets
   * @return Correct page for snippet prediction, or 1 if there are no snippets.
   */
  protected int getPageWithMostHits(List<DeserializedSnippetPrediction> snippets) {

    Optional<Map.Entry<Integer, Long>> pageWithMostHits = snippets.stream()
      .collect(Collectors.groupingBy(snippet -> snippet.getBlob().getPage(), Collectors.counting()))
      .entrySet()
      .stream()
      .max(Comparator.comparingLong(Map.Entry::getValue));

    return pageWithMostHits.isPresent() ? pageWithMostHits.orElseThrow(IllegalStateException::new).getKey() : 1;
  }

}
