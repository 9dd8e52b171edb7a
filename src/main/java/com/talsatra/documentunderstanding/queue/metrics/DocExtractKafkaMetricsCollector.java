/*
 * Declares the recording calls for document extraction metrics split by topic or vendor: stopwatch
 * methods that record an elapsed time and return it as a double, and count methods that observe or
 * increment a per-vendor value.
 */
package com.talsatra.documentunderstanding.queue.metrics;

import com.appiancorp.common.monitoring.Stopwatch;

public interface DocExtractKafkaMetricsCollector
{
    double recordQueryStatusLatency(Stopwatch stopwatch, final String topicName);

    double recordDownloadLatency(Stopwatch stopwatch, final String topicName);

    double recordConcurrentDownloadsLatency(Stopwatch stopwatch);

    double recordInterpretLatency(Stopwatch stopwatch, final String topicName);

    /**
     * Takes a count instead of a stopwatch; DocExtractKafkaMetricsCollectorImpl observes the count
     * as the sample and returns it widened to double.
     */
    double recordStatusRetries(final int timesReadded, final String topicName);

    double recordDocExtractionStartTime(final Stopwatch stopwatch, final String vendor);

    void recordDocumentStart(final String vendor);

    void recordDocumentCompletion(final String vendor);

    void recordDownloadFailure(final String vendor);

    void recordBatchSize(final int numDocsInBatch, final String vendor);

    void recordBatchError(final String vendor);

    void recordDownloadRetries(final int retryCount, final String vendor);
}
