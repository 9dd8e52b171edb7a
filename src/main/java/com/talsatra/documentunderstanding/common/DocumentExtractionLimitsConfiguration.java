/*
 * Declares the size, page count, timing, similarity, polling, batching and download limits for
 * document extraction. Each getter's name gives its unit, such as megabytes, kilobytes or seconds.
 */
package com.talsatra.documentunderstanding.common;

public interface DocumentExtractionLimitsConfiguration {
    double getMaxAllowedDocFileSizeMb();
    int getMaxAllowedDocPageCount();
    double getMaxAllowedRawResultFileSizeKB();
    int getMaxVendorProcessingTimeSeconds();
    double getJaccardSimilarityCoefficientThreshold();
    int getMaxNumberOfPolledRecordsFromPending();
    int getMaxNumberOfRequestsPerBatch();
    int getMaxNumberOfConcurrentBatches();
    int getMaxNumberOfDownloadRetries();
    int getMaximumConcurrentDownloads();
}
