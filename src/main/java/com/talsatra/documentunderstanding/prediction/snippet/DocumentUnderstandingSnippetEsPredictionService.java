/*
 * Routes snippet prediction requests to one of the injected algorithm-specific services, chosen by
 * the id of the default algorithm type. The constructor indexes the services by id once. Each
 * getPredictions call then looks one up and delegates the call to it.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingAbstractEsPredictionService;
import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates Snippet predictions from a data set with ElasticSearch.
 */
public class DocumentUnderstandingSnippetEsPredictionService extends DocumentUnderstandingAbstractEsPredictionService {

  private static final Logger LOG = LoggerFactory.getLogger(DocumentUnderstandingSnippetEsPredictionService.class);
  /**
   * Keyed by PredictionServiceAlgorithmType id; filled once in the constructor and only read
   * afterwards.
   */
  private final Map<Integer, AtomicSnippetEsPredictionService> predictionServices;

  public DocumentUnderstandingSnippetEsPredictionService(DocumentExtractionFeatureToggles featureToggles,
                                                         List<AtomicSnippetEsPredictionService> predictionServices,
                                                         DocExtractPredictionMetricsCollector predictionMetricsCollector) {
    super(PredictionType.SNIPPET, predictionMetricsCollector, featureToggles);
    // Collectors.toMap throws IllegalStateException on a repeated key, so two services reporting
    // the same algorithm id make construction fail. An empty list gives an empty map.
    this.predictionServices =
      predictionServices.stream().collect(Collectors.toMap(service -> service.getPredictionType().getId(), Function.identity()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Collection<KeyData>> getPredictions(CustomDatatype customDatatype,
                                                         Set<String> fields,
                                                         Collection<KeyData> detectedKeys,
                                                         boolean useFuzzyQueries) {

    // Only the default algorithm is selected here; no argument or toggle changes the choice.
    int snippetPredictionAlgorithm = PredictionServiceAlgorithmType.getDefault().getId();

    // Logs at error level when no injected service is registered under that id.
    if (!predictionServices.containsKey(snippetPredictionAlgorithm)) {
      PredictionServiceAlgorithmType defaultAlgorithm = PredictionServiceAlgorithmType.getDefault();
      LOG.error("SnippetPredictionAlgorithm [{}] not found. Reverting back to {}[{}]", snippetPredictionAlgorithm,
        defaultAlgorithm.name(), defaultAlgorithm.getId());
      snippetPredictionAlgorithm = defaultAlgorithm.getId();
    }

    AtomicSnippetEsPredictionService predictionService = predictionServices.get(snippetPredictionAlgorithm);

    // All four arguments, including the fuzzy-query flag, are passed on unchanged, and the
    // selected service's result is returned as is.
    return predictionService.getPredictions(customDatatype, fields, detectedKeys, useFuzzyQueries);
  }

}
