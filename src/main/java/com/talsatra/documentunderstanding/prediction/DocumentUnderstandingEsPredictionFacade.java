package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsPredictionService;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpPlusPositionEsPredictionService;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsPredictionService;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsPredictionService;
import com.appiancorp.common.monitoring.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A facade around the various other prediction service classes to allow for querying of all field types at once.
 */
public class DocumentUnderstandingEsPredictionFacade {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentUnderstandingEsPredictionFacade.class);
    private final DocumentUnderstandingTableEsPredictionService tablePredictionService;
    private final DocExtractPredictionMetricsCollector predictionMetricsCollector;
    private final DocumentExtractionFeatureToggles featureToggles;
    private final List<PredictionService> predictors;

    public DocumentUnderstandingEsPredictionFacade(DocumentUnderstandingKvpEsPredictionService kvpEsPredictionService,
            DocumentUnderstandingSnippetEsPredictionService snippetEsPredictionService,
            DocumentUnderstandingTableEsPredictionService tablePredictionService, DocumentUnderstandingKvpPlusPositionEsPredictionService kvpPlusPositionPredictionService,
            DocExtractPredictionMetricsCollector predictionMetricsCollector, DocumentExtractionFeatureToggles featureToggles) {
        this.tablePredictionService = tablePredictionService;
        this.predictionMetricsCollector = predictionMetricsCollector;
        this.featureToggles = featureToggles;
        this.predictors = ImmutableList.of(kvpPlusPositionPredictionService, kvpEsPredictionService, snippetEsPredictionService);
    }

    /**
     * Gets a list of the predicted values for all of the passed-in fields
     *
     * @param interpretedResults      the extracted data and OCR result produced by processing the incoming file
     * @param confidenceThreshold     The minimum confidence needed to be used
     *                                for predicting a key.
     * @param customDatatype          a {@link CustomDatatype} object that has all the fields to query for
     * @param useStructuredInfo       whether we should use location and shape
     *                                information from the original document to
     *                                help make more accurate predictions or
     *                                not.
     * @param useFuzzyQueries         whether fuzzy queries should be used when
     *                                looking up predictions.
     * @return a map of field names to prediction sets where the key is the name of the CDT field and the value is the set of {@link KeyData} for that field. If there were no predictions found for the associated field, it will not
     * be present in the map.
     */
    public Map<String, Collection<KeyData>> getPredictedValuesForFields(
            final OcrResult interpretedResults,
            final double confidenceThreshold,
            final CustomDatatype customDatatype,
            final boolean useStructuredInfo,
            final boolean useFuzzyQueries) {
        Set<String> fieldNames = customDatatype.getFieldNames(CustomFieldType.STRING, CustomFieldType.BOOLEAN);
        Map<String, Collection<KeyData>> allResults = new HashMap<>();
        for (PredictionService predictor : predictors) {
            Map<String, Collection<KeyData>> latestResult = predictor.predict(
                    interpretedResults,
                    fieldNames,
                    confidenceThreshold,
                    customDatatype,
                    useStructuredInfo,
                    useFuzzyQueries);
            fieldNames = Sets.difference(fieldNames, latestResult.keySet());
            allResults = mergePredictionResults(latestResult, allResults);
        }

        final Map<String, Collection<KeyData>> nonTablePredictions = allResults;
        // get suggested values for table fields
        Map<String, Collection<KeyData>> fieldNamesToTableData = new HashMap<>();
        if (featureToggles.isTableLearningEnabled()) {
            fieldNamesToTableData = getPredictedKeysForFieldsUsingTableData(interpretedResults, confidenceThreshold,
                    customDatatype, useFuzzyQueries);
        }

        return mergeTextPredictionsWithTablePredictions(nonTablePredictions, fieldNamesToTableData, customDatatype);
    }

    private Map<String, Collection<KeyData>> getPredictedKeysForFieldsUsingTableData(final OcrResult interpretedResults,
            final double confidenceThreshold, final CustomDatatype customDatatype, final boolean useFuzzyQueries) {
        List<KeyData> detectedTables = interpretedResults.convertResultsToTableDataList(confidenceThreshold);
        Stopwatch stopwatch = new Stopwatch();
        try {
            return tablePredictionService.getPredictions(customDatatype, null, detectedTables, useFuzzyQueries);
        } catch (Exception e) {
            LOG.error("Unable to query ES and build predictions using type ({}) and {} detected tables.",
                    customDatatype.getUnversionedQName(), detectedTables.size(), e);
            return ImmutableMap.of();
        } finally {
            long timeElapsed = stopwatch.measureMillis();
            predictionMetricsCollector.recordTablePredictionDuration(timeElapsed);
        }
    }

    private Map<String, Collection<KeyData>> mergePredictionResults(Map<String, Collection<KeyData>> baseData,
            Map<String, Collection<KeyData>> overlayData) {

        Map<String, Collection<KeyData>> mergedMap = new HashMap<>(baseData);
        overlayData.forEach((overlayKey, overlayValue) -> mergedMap.merge(overlayKey, overlayValue, (oldValue, newValue) -> newValue));
        return mergedMap;
    }

    private Map<String, Collection<KeyData>> mergeTextPredictionsWithTablePredictions(
            final Map<String, Collection<KeyData>> textPredictions,
            final Map<String, Collection<KeyData>> tablePredictions, CustomDatatype customDatatype) {

        Map<String, Collection<KeyData>> mergedMap = new HashMap<>();
        for (CustomField customField : customDatatype.getFields()) {
            if (textPredictions.containsKey(customField.getName()) &&
                    (CustomFieldType.STRING.equals(customField.getType()) || CustomFieldType.BOOLEAN.equals(customField.getType()))) {
                mergedMap.put(customField.getName(), textPredictions.get(customField.getName()));
            } else if (tablePredictions.containsKey(customField.getName())) {
                mergedMap.put(customField.getName(), tablePredictions.get(customField.getName()));
            }
        }
        return mergedMap;
    }
}
