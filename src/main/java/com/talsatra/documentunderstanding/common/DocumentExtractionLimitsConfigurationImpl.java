/*
 * Reads extraction limits and tuning values from one configuration namespace: file size, page
 * count, raw result size, vendor processing time, similarity threshold, and batch and download
 * sizing. Each getter passes its own key, with a hard-coded constant as the default argument, to
 * the inherited getInt or getDouble. Only getMaxNumberOfPolledRecordsFromPending has no key of its
 * own; it scales the requests-per-batch value, so changing that one setting moves both. The class
 * keeps no state beyond what it inherits.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.common.config.AbstractConfiguration;

/**
 * Document extraction limits read from the "conf.documentExtraction" configuration namespace.
 */
public class DocumentExtractionLimitsConfigurationImpl extends AbstractConfiguration implements DocumentExtractionLimitsConfiguration {
  public static final String CUSTOM_PROPERTIES_NAMESPACE = "conf.documentExtraction";

  private static final String MAX_DOCUMENT_TO_UPLOAD_SIZE_IN_MEGABYTES_KEY = "maxDocUploadFileSizeMegabytes";
  private static final String MAX_RAW_RESULT_SIZE_IN_KILOBYTES_KEY = "maxTotalRawResultFileSizeKilobytes";
  private static final String MAX_PAGE_COUNT = "maxPageCount";
  private static final String MAX_VENDOR_PROCESSING_TIME_SECONDS_KEY = "maxVendorProcessingTimeSeconds";
  public static final int MAX_ALLOWED_PAGE_COUNT = 15;
  private static final String MAX_NUMBER_OF_DOWNLOAD_RETRIES = "numberOfDownloadRetries";
  private static final int DEFAULT_NUMBER_OF_DOWNLOAD_RETRIES = 10;
  private static final String MAX_CONCURRENT_DOWNLOADS = "maxConcurrentDownloads";
  private static final int DEFAULT_NUMBER_OF_MAX_CONCURRENT_DOWNLOADS = 10;

  public static final double MAX_ALLOWED_FILE_SIZE_IN_MEGABYTES = 7.0;
  /**
   * This value is in kilobytes, so the default is 10 * 1024.0 = 10240.0 KB; the double literal
   * keeps the product in floating point.
   */
  public static final double MAX_ALLOWED_RAW_RESULT_FILE_SIZE_IN_KILOBYTES = 10 * 1024.0;
  private static final int MAX_VENDOR_PROCESSING_TIME_SECONDS = 3600;

  private static final String JACCARD_SIMILARITY_COEFFICIENT = "jaccardSimilarityCoefficient";
  public static final double DEFAULT_JACCARD_SIMILARITY_COEFFICIENT_THRESHOLD = 0.5;

  /**
   * Unlike the other keys here, these two carry a "google." segment inside the namespace.
   */
  private static final String MAX_NUMBER_OF_REQUESTS_PER_BATCH = "google.maxNumberOfRequestsPerBatch";
  private static final String MAX_NUMBER_OF_CONCURRENT_BATCHES = "google.maxNumberOfConcurrentBatches";
  private static final int DEFAULT_NUMBER_OF_REQUESTS_PER_BATCH = 100;
  private static final int DEFAULT_NUMBER_OF_CONCURRENT_BATCHES = 5;

  public DocumentExtractionLimitsConfigurationImpl() {
    super(CUSTOM_PROPERTIES_NAMESPACE, true);
  }

  @Override
  public double getMaxAllowedDocFileSizeMb() {
    return getDouble(MAX_DOCUMENT_TO_UPLOAD_SIZE_IN_MEGABYTES_KEY, MAX_ALLOWED_FILE_SIZE_IN_MEGABYTES);
  }

  @Override
  public int getMaxAllowedDocPageCount() {
    return getInt(MAX_PAGE_COUNT, MAX_ALLOWED_PAGE_COUNT);
  }

  @Override
  public double getMaxAllowedRawResultFileSizeKB() {
    return getDouble(MAX_RAW_RESULT_SIZE_IN_KILOBYTES_KEY, MAX_ALLOWED_RAW_RESULT_FILE_SIZE_IN_KILOBYTES);
  }

  @Override
  public int getMaxVendorProcessingTimeSeconds() {
    return getInt(MAX_VENDOR_PROCESSING_TIME_SECONDS_KEY, MAX_VENDOR_PROCESSING_TIME_SECONDS);
  }

  @Override
  public double getJaccardSimilarityCoefficientThreshold() {
    return getDouble(JACCARD_SIMILARITY_COEFFICIENT, DEFAULT_JACCARD_SIMILARITY_COEFFICIENT_THRESHOLD);
  }

  @Override
  public int getMaxNumberOfPolledRecordsFromPending() {
    // Derived as 1.5 times the configured requests per batch, then truncated by the int cast. The
    // default 100 gives 150, and a configured 5 gives 7.5, cut to 7. A product beyond the int
    // range narrows to Integer.MAX_VALUE.
    return (int) (getMaxNumberOfRequestsPerBatch() * 1.5);
  }

  @Override
  public int getMaxNumberOfRequestsPerBatch() {
    return getInt(MAX_NUMBER_OF_REQUESTS_PER_BATCH, DEFAULT_NUMBER_OF_REQUESTS_PER_BATCH);
  }

  @Override
  public int getMaxNumberOfConcurrentBatches() {
    return getInt(MAX_NUMBER_OF_CONCURRENT_BATCHES, DEFAULT_NUMBER_OF_CONCURRENT_BATCHES);
  }

  @Override
  public int getMaxNumberOfDownloadRetries() {
    return getInt(MAX_NUMBER_OF_DOWNLOAD_RETRIES, DEFAULT_NUMBER_OF_DOWNLOAD_RETRIES);
  }

  @Override
  public int getMaximumConcurrentDownloads() {
    return getInt(MAX_CONCURRENT_DOWNLOADS, DEFAULT_NUMBER_OF_MAX_CONCURRENT_DOWNLOADS);
  }
}
