/*
 * Tracks how large the raw extraction results of a job grow and fails the job when they pass a
 * configured KB limit. doRawResultsExceedThreshold is called per result shard. It adds that
 * shard's size, with images left out, to a shared RawResultsSize accumulator and reports whether
 * the running total is over the limit. logRawResultMetrics is then given the same accumulator and
 * the stored result documents. It records product metrics and, when over the limit, deletes those
 * documents before throwing.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.client.google.v1beta3.exception.RawResultsSizeExceededException;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.GoogleVisionResponse;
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

/**
 * Holds no per-job state; the caller owns the RawResultsSize accumulator and must pass the same
 * instance to every call for one job.
 */
public class Beta3ResultsValidator {

  private final static Logger LOG = LoggerFactory.getLogger(Beta3ResultsValidator.class);

  private static final String PRODUCT_METRIC_DOC_EXTRACTION_PREFIX = "documentExtraction.execution.startDocExtraction";

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  /**
   * Read once at construction, so later changes to the limits configuration do not affect an
   * existing validator.
   */
  private final double maxAllowedRawResultFileSizeKB;
  public static final String RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR =
      "Raw results exceed threshold limit. Failing job.";


  public Beta3ResultsValidator(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      DocumentExtractionLimitsConfiguration extractionLimitsConfig) {
    this.contentServiceAdapter = contentServiceAdapter;
    this.maxAllowedRawResultFileSizeKB = extractionLimitsConfig.getMaxAllowedRawResultFileSizeKB();
  }

  /*
   * Adds the size of this result (no images) to the accumulated size and checks it against the limit.
   */
  public boolean doRawResultsExceedThreshold(RawResultsSize rawResultsSize, Long rawResultsDocumentId, GoogleVisionResponse rawResultsShardResponse)
      throws RawResultsSizeExceededException {
    // A new calculator is created on every call, so nothing carries over between shards except
    // what RawResultsSize holds.
    ResultsSizeCalculator resultsSizeCalculator = new ResultsSizeCalculator();
    // A document that cannot be read is reported as an exceeded-size failure rather than skipped,
    // so the shard is never left uncounted.
    double rawResultsDocSizeInKB = getRawResultsDocSize(rawResultsDocumentId);
    double currentResultsSize = resultsSizeCalculator.calculateSizeWithNoImages(rawResultsDocSizeInKB, rawResultsShardResponse);
    // Mutates the caller's accumulator before the check, so the returned flag reflects all shards
    // added so far, not just this one.
    rawResultsSize.addResultsSize(currentResultsSize);
    return isSizeOverThreshold(rawResultsSize);
  }
  
  public void logRawResultMetrics(RawResultsSize rawResultsSize, List<Document> rawResultsDocuments) throws RawResultsSizeExceededException {
    // Rechecks the accumulated total instead of trusting an earlier flag, so calling this with no
    // shards added reports success when the limit is non-negative.
    boolean shouldThrow = isSizeOverThreshold(rawResultsSize);
    logProductMetrics(rawResultsSize, shouldThrow);
    // Metrics are recorded before deletion and throwing, so failed jobs still report their counts
    // and sizes.
    if(shouldThrow) {
      // Deletion failures are only logged, so the exception below is still thrown even when some
      // documents remain.
      deleteRawResultsDocuments(rawResultsDocuments);
      throw new RawResultsSizeExceededException(RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR);
    }
  }
  
  private double getRawResultsDocSize(Long rawResultsDocumentId) throws RawResultsSizeExceededException {
    try {
      return contentServiceAdapter.getDocument(rawResultsDocumentId).getSizeInKB();
    } catch (InvalidDocumentAttributesException | InvalidTalsatraDocumentException | PermissionsException e) {
      // Lookup failures reuse the size-exceeded exception and message, so callers cannot tell a
      // missing document from an oversized result.
      throw new RawResultsSizeExceededException(RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR);
    }
  }

  private boolean isSizeOverThreshold(RawResultsSize rawResultsSize) {
    // Strictly greater: with a limit of 500.0 KB, a total of 500 passes and 501 fails.
    return rawResultsSize.getAccumulatedSize() > maxAllowedRawResultFileSizeKB;
  }
  
  private void deleteRawResultsDocuments(List<Document> rawResultsDocuments) {
    // Collects every document id first so all removals go through a single adapter call.
    List<Long> documentIds = rawResultsDocuments.stream().map(Identity::getId).collect(Collectors.toList());
    try {
      contentServiceAdapter.removeDocuments(documentIds);
    } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
      // The ids are included in the log so documents left behind after a failed removal can be
      // found.
      String idsToString = Arrays.toString(documentIds.toArray());
      LOG.error(String.format("Document Extraction: Unable to delete one or more raw results. Attempted to delete the following Document with ids: %s", idsToString), e); 
    }
  }

  private void logProductMetrics(RawResultsSize rawResultsSize, boolean shouldThrow) {
    List<Double> fileSizesOfRawResultsKB = rawResultsSize.getSizesList();
    long countOfRawResults = fileSizesOfRawResultsKB.size();
    // The total is assigned to a long, so the accumulated size is an integral value while the
    // per-shard sizes are doubles.
    long totalRawResultSizeKB = rawResultsSize.getAccumulatedSize();
    // Error and success keys are exclusive per call. The generic keys below are recorded in both
    // cases, so each job appears once under one outcome and once in the totals.
    if(shouldThrow) {
      // Log Error Metrics
      ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.error.fileCountPerJob",
          countOfRawResults);
      ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.error.totalSizeKBPerJob",
          totalRawResultSizeKB);
      logResultsWithKey(fileSizesOfRawResultsKB, PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.error.sizeKB");
    }
    else {
      // Log Success Metrics
      ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.success.fileCountPerJob",
          countOfRawResults);
      ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.success.totalSizeKBPerJob",
          totalRawResultSizeKB);
      logResultsWithKey(fileSizesOfRawResultsKB, PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.success.sizeKB");
    }

    // Log Generic Metrics
    ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.fileCountPerJob",
        countOfRawResults);
    ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.totalSizeKBPerJob",
        totalRawResultSizeKB);
  }

  private void logResultsWithKey(List<Double> fileSizesOfRawResultsKB, String key) {
    for (Double entry : fileSizesOfRawResultsKB) {
      // Truncates toward zero, so a shard of 12.9 KB is recorded as 12.
      long individualRawResultSize = entry.longValue();
      // Each shard size is recorded twice, once under the outcome-independent key and once under
      // the outcome-specific key.
      ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_DOC_EXTRACTION_PREFIX + ".result.raw.sizeKB", individualRawResultSize);
      ProductMetricsAggregatedDataCollector.recordData(key, individualRawResultSize);
    }
  }
}
