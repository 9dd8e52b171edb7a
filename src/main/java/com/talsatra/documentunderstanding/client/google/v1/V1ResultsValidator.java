/*
 * Keeps raw OCR results within a configured size limit in KB. For each shard,
 * doRawResultsExceedThreshold reads the stored document's size, removes image bytes through
 * ResultsSizeCalculator, adds the result to a shared RawResultsSize and compares the running total
 * with the limit. After the shards are processed, logRawResultMetrics records per-job metrics.
 * When the total is over the limit, it deletes the raw result documents and throws. One
 * RawResultsSize instance must be passed through all calls for a job, or the totals and counts
 * reset.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.google.v1.exception.RawResultsSizeExceededException;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.GoogleVisionResponse;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.suiteapi.common.Identity;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V1ResultsValidator {

    /**
     * The same message is used both for an oversized total and for a raw result whose size cannot
     * be read.
     */
    public static final String RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR = "Raw results exceed threshold limit. Failing job.";
    private static final Logger LOG = LoggerFactory.getLogger(V1ResultsValidator.class);
    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    /**
     * Read once at construction, so later configuration changes do not reach an existing
     * validator.
     */
    private final double maxAllowedRawResultFileSizeKB;

    public V1ResultsValidator(DocumentUnderstandingContentServiceAdapter contentServiceAdapter, DocumentExtractionLimitsConfiguration extractionLimitsConfig) {
        this.contentServiceAdapter = contentServiceAdapter;
        this.maxAllowedRawResultFileSizeKB = extractionLimitsConfig.getMaxAllowedRawResultFileSizeKB();
    }

    /**
     * Returns the decision without acting on it; only logRawResultMetrics deletes documents and
     * throws. For example, with a limit of 1000 KB, shards of 600 and 450 KB give a total of 1050,
     * so the second call returns true.
     */
    public boolean doRawResultsExceedThreshold(RawResultsSize rawResultsSize, Long rawResultsDocumentId, GoogleVisionResponse rawResultsShardResponse)
        throws RawResultsSizeExceededException {

        ResultsSizeCalculator resultsSizeCalculator = new ResultsSizeCalculator();

        double rawResultsDocSizeInKB = getRawResultsDocSize(rawResultsDocumentId);
        double currentResultsSize = resultsSizeCalculator.calculateSizeWithNoImages(rawResultsDocSizeInKB, rawResultsShardResponse);

        rawResultsSize.addResultsSize(currentResultsSize);

        return isSizeOverThreshold(rawResultsSize);
    }

    public void logRawResultMetrics(RawResultsSize rawResultsSize, List<Document> rawResultsDocuments) throws RawResultsSizeExceededException {

        // Recomputed from the same running total, so it matches the last answer from
        // doRawResultsExceedThreshold.
        boolean shouldThrow = isSizeOverThreshold(rawResultsSize);

        logProductMetrics(rawResultsSize, shouldThrow);

        if (shouldThrow) {
            // Deletion runs before the throw. A failed deletion is only logged, so the exception
            // is still thrown.
            deleteRawResultsDocuments(rawResultsDocuments);
            throw new RawResultsSizeExceededException(RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR);
        }
    }

    private double getRawResultsDocSize(Long rawResultsDocumentId) throws RawResultsSizeExceededException {
        try {
            return contentServiceAdapter.getDocument(rawResultsDocumentId).getSizeInKB();
        } catch (InvalidDocumentAttributesException | InvalidTalsatraDocumentException | PermissionsException e) {
            throw new RawResultsSizeExceededException(RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR);
        }
    }

    private boolean isSizeOverThreshold(RawResultsSize rawResultsSize) {
        // Strictly greater, so a total equal to the limit passes. The total is the truncated long
        // kept by RawResultsSize.
        return rawResultsSize.getAccumulatedSize() > maxAllowedRawResultFileSizeKB;
    }

    private void deleteRawResultsDocuments(List<Document> rawResultsDocuments) {
        List<Long> documentIds = rawResultsDocuments.stream().map(Identity::getId).collect(Collectors.toList());

        try {
            contentServiceAdapter.removeDocuments(documentIds);
        } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
            String idsToString = Arrays.toString(documentIds.toArray());
            LOG.error(String.format("Document Extraction: Unable to delete one or more raw results. Attempted to delete the following Document with ids: %s", idsToString),
                e);
        }
    }

    private void logProductMetrics(RawResultsSize rawResultsSize, boolean shouldThrow) {
        List<Double> fileSizesOfRawResultsKB = rawResultsSize.getSizesList();
        long countOfRawResults = fileSizesOfRawResultsKB.size();
        long totalRawResultSizeKB = rawResultsSize.getAccumulatedSize();

        // Outcome-specific keys are recorded first. The combined keys below are recorded for every
        // job, so overall counts include both outcomes.
        if (shouldThrow) {
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.error.fileCountPerJob", countOfRawResults);
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.error.totalSizeKBPerJob", totalRawResultSizeKB);
            logResultsWithKey(fileSizesOfRawResultsKB, "documentExtraction.execution.startDocExtraction.result.raw.error.sizeKB");
        } else {
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.success.fileCountPerJob", countOfRawResults);
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.success.totalSizeKBPerJob", totalRawResultSizeKB);
            logResultsWithKey(fileSizesOfRawResultsKB, "documentExtraction.execution.startDocExtraction.result.raw.success.sizeKB");
        }

        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.fileCountPerJob", countOfRawResults);
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.totalSizeKBPerJob", totalRawResultSizeKB);
    }

    private void logResultsWithKey(List<Double> fileSizesOfRawResultsKB, String key) {
        for (Double entry: fileSizesOfRawResultsKB) {

            // Each size is truncated to whole KB, so 12.9 is recorded as 12, under both the
            // general per-file key and the outcome key.
            long individualRawResultSize = entry.longValue();
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.result.raw.sizeKB", individualRawResultSize);
            ProductMetricsAggregatedDataCollector.recordData(key, individualRawResultSize);
        }
    }
}
