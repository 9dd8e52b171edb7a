/*
 * Creates Prometheus gauges, histograms and counters for document extraction work running over
 * Kafka, and gives one recording method per metric on a single shared instance. Each metric is
 * built once as an instance field through builder methods of the parent collector. Most metrics
 * are labelled by topic, and the per-provider ones by vendor or external provider. Timing methods
 * read a Stopwatch's elapsed milliseconds and convert them to seconds before observing or setting.
 * Count methods observe or increment the value directly. Callers reach it through
 * DOC_EXTRACT_KAFKA_METRICS_COLLECTOR, since the constructor is private.
 */
package com.talsatra.documentunderstanding.queue.metrics;

import com.talsatra.documentunderstanding.metrics.DocExtractMetricsCollector;
import com.talsatra.kafka.KafkaMetricsCollector;
import com.appiancorp.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class DocExtractKafkaMetricsCollectorImpl extends DocExtractMetricsCollector implements KafkaMetricsCollector, DocExtractKafkaMetricsCollector
{
    private static final String KAFKA_SUBSYSTEM = "kafka";

    /**
     * Topic metrics are split by Kafka topic and the vendor metrics by vendor, while the
     * extraction start histogram uses external_provider, so a caller's vendor string becomes that
     * label's value.
     */
    private static final String TOPIC_NAME_LABEL = "topic";
    private static final String VENDOR_LABEL = "vendor";
    private static final String PROVIDER_NAME_LABEL = "external_provider";

    /**
     * Histogram upper bounds; Prometheus adds a +Inf bucket and counts cumulatively, so a 7-second
     * observation increments the 10, 60 and +Inf buckets but not 1 or 5.
     */
    private static final double[] DOC_EXTRACT_LATENCY_BUCKETS = new double[]{1, 5, 10, 60}; // in seconds
    private static final double[] QUERY_STATUS_LATENCY_BUCKETS = new double[]{.1, .2, .3, .4}; // in seconds
    private static final double[] DOWNLOAD_LATENCY_BUCKETS = new double[]{1, 5, 10, 60}; // in seconds
    private static final double[] CONCURRENT_DOWNLOADS_LATENCY_BUCKETS = new double[]{50, 500, 1000, 5000, 10000}; // in seconds
    private static final double[] INTERPRET_RESULTS_LATENCY_BUCKETS = new double[]{.2, 1, 2, 5}; // in seconds
    /**
     * Status retries, batch size and download retries observe plain integer counts rather than
     * durations.
     */
    private static final double[] STATUS_RETRIES_BUCKETS = new double[]{1, 5, 10, 20};
    /**
     * Bounds for startDocExtraction, which observes stopwatch time converted to seconds.
     */
    private static final double[] DOC_EXTRACTION_START_BUCKETS = new double[]{1, 2, 5};
    private static final double[] BATCH_SIZE_BUCKETS = new double[]{1, 40, 60, 80, 100};
    private static final double[] DOWNLOAD_RETRIES_BUCKETS = new double[]{1, 2, 5};


    /**
     * The static array constants above are not compile-time constants, so they must stay declared
     * before this field; if it were created first, buildHistogram would receive null bucket
     * arrays.
     */
    public static final DocExtractKafkaMetricsCollectorImpl DOC_EXTRACT_KAFKA_METRICS_COLLECTOR = new DocExtractKafkaMetricsCollectorImpl();

    /**
     * Instance initializers run after super(KAFKA_SUBSYSTEM) returns, so each builder call here
     * runs on an already constructed parent, and only once, since the private constructor is
     * called only by the static field.
     */
    private final Gauge numberOfKafkaConsumerRecreations = buildGauge(
        DocExtractMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
        "number of recreations of kafka consumers that occur when a consumer dies",
        TOPIC_NAME_LABEL
    );

    /**
     * Each recordCurrentTimeSpentProcessing call replaces this gauge's value, so it shows the
     * latest elapsed time per topic, not a distribution or a maximum.
     */
    private final Gauge slowDocExtractHighWatermark = buildGauge(
        DocExtractMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
        "High watermark to alert devs when we are spending a lot of time processing a document extraction (seconds)",
        TOPIC_NAME_LABEL
    );

    private final Gauge queueSizeHighWatermark = buildGauge(
        DocExtractMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
        "High watermark to alert when there are many document extractions in kafka",
        TOPIC_NAME_LABEL
    );

    /*
        Measurements for the base document extraction job, which is the same regardless of the external service
     */
    private final Histogram docExtractionLatency = buildHistogram(
        DocExtractMetricName.DOC_EXTRACTION_LATENCY.getMetricName(),
                "Latency of processing a document extraction (seconds)",
        DOC_EXTRACT_LATENCY_BUCKETS,
        TOPIC_NAME_LABEL
    );

    private final Histogram queryStatusLatency = buildHistogram(
        DocExtractMetricName.QUERY_STATUS_LATENCY.getMetricName(),
        "Latency of querying the status from the remote system (seconds)",
        QUERY_STATUS_LATENCY_BUCKETS,
        TOPIC_NAME_LABEL
    );

    private final Histogram downloadLatency = buildHistogram(
        DocExtractMetricName.DOWNLOAD_RESULTS_LATENCY.getMetricName(),
        "Latency of downloading the result from the remote system (seconds)",
        DOWNLOAD_LATENCY_BUCKETS,
        TOPIC_NAME_LABEL
    );

    /**
     * Built with no label, so recordConcurrentDownloadsLatency observes it directly without
     * labels(); its bounds reach 10000 seconds, far above the per-topic download histogram's 60.
     */
    private final Histogram concurrentDownloadsLatency = buildHistogram(
        DocExtractMetricName.CONCURRENT_DOWNLOADS_LATENCY.getMetricName(),
        "Latency of downloading the result from the remote system (seconds)",
        CONCURRENT_DOWNLOADS_LATENCY_BUCKETS
    );

    private final Histogram interpretLatency = buildHistogram(
        DocExtractMetricName.INTERPRET_RESULTS_LATENCY.getMetricName(),
        "Latency of interpreting the results from the remote system (seconds)",
        INTERPRET_RESULTS_LATENCY_BUCKETS,
        TOPIC_NAME_LABEL
    );

    private final Histogram statusRetries = buildHistogram(
        DocExtractMetricName.STATUS_RETRIES.getMetricName(),
        "Number of times the job was retried on the external service",
        STATUS_RETRIES_BUCKETS,
        TOPIC_NAME_LABEL
    );

    /**
     * Labelled by external_provider, not vendor, even though its recording method takes a vendor
     * argument.
     */
    private final Histogram startDocExtraction = buildHistogram(
        DocExtractMetricName.START_DOC_EXTRACTION.getMetricName(),
        "Time it took to start the document extraction with the AI provider",
        DOC_EXTRACTION_START_BUCKETS,
        PROVIDER_NAME_LABEL
    );

    /**
     * Counters are only ever incremented by one here; nothing in this class resets them.
     */
    private final Counter startedDocumentCount = buildCounterOld(
        DocExtractMetricName.DOCUMENT_START_COUNT.getMetricName(),
        "Number of documents that have been started",
        VENDOR_LABEL
    );

    private final Counter completedDocumentCount = buildCounterOld(
        DocExtractMetricName.DOCUMENT_COMPLETION_COUNT.getMetricName(),
        "Number of documents that have been completed",
        VENDOR_LABEL
    );

    private final Counter failedDownloadCount = buildCounterOld(
        DocExtractMetricName.DOWNLOAD_FAILURE_COUNT.getMetricName(),
        "Number of document downloads that have failed",
        VENDOR_LABEL
    );

    private final Histogram batchSize = buildHistogram(
        DocExtractMetricName.BATCH_SIZE.getMetricName(),
        "Number of documents in a batch",
        BATCH_SIZE_BUCKETS,
        VENDOR_LABEL
    );

    private final Counter batchErrorCount = buildCounterOld(
        DocExtractMetricName.BATCH_ERROR_COUNT.getMetricName(),
        "Number of errors encountered when starting batches",
        VENDOR_LABEL
    );

    private final Histogram downloadRetries = buildHistogram(
        DocExtractMetricName.DOWNLOAD_RETRIES.getMetricName(),
        "Number of times the job was retried in the download queue",
        DOWNLOAD_RETRIES_BUCKETS,
        VENDOR_LABEL
    );

    private DocExtractKafkaMetricsCollectorImpl()
    {
        super(KAFKA_SUBSYSTEM);
    }

    /**
     * The Prometheus client's labels() rejects a null label value with an exception, so a null
     * topic or vendor fails instead of recording. This gauge is only incremented, never set, so it
     * works as a running count per topic.
     */
    public void incrementConsumerRecreation(final String topicName)
    {
        numberOfKafkaConsumerRecreations.labels(topicName).inc();
    }

    /**
     * Returns the same seconds value that was observed, so callers can log exactly what was
     * recorded.
     */
    public double recordLatency(final Stopwatch stopwatch, final String topicName)
    {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        docExtractionLatency.labels(topicName).observe(timeInSeconds);
        return timeInSeconds;
    }

    public double recordCurrentTimeSpentProcessing(final Stopwatch stopwatch, final String topicName)
    {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        slowDocExtractHighWatermark.labels(topicName).set(timeInSeconds);
        return timeInSeconds;
    }

    /**
     * The count replaces the gauge's previous value for the topic; the long is widened to double
     * by set.
     */
    public void recordNumberInQueueMetric(final long numberInQueue, final String topicName)
    {
        queueSizeHighWatermark.labels(topicName).set(numberInQueue);
    }

    /**
     * Observes seconds but returns timeInMilliseconds widened to double, so this result is in
     * milliseconds, unlike recordLatency and recordDocExtractionStartTime, which return seconds;
     * the download, concurrent download and interpret methods below return milliseconds the same
     * way.
     */
    public double recordQueryStatusLatency(final Stopwatch stopwatch, final String topicName)
    {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        queryStatusLatency.labels(topicName).observe(timeInSeconds);
        return timeInMilliseconds;
    }

    public double recordDownloadLatency(final Stopwatch stopwatch, final String topicName)
    {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        downloadLatency.labels(topicName).observe(timeInSeconds);
        return timeInMilliseconds;
    }

    public double recordConcurrentDownloadsLatency(final Stopwatch stopwatch)
    {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        concurrentDownloadsLatency.observe(timeInSeconds);
        return timeInMilliseconds;
    }

    public double recordInterpretLatency(final Stopwatch stopwatch, final String topicName)
    {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        interpretLatency.labels(topicName).observe(timeInSeconds);
        return timeInMilliseconds;
    }

    /**
     * The count itself is the sample, so 3 re-adds land first in the 5 bucket; the return value is
     * that same count.
     */
    public double recordStatusRetries(final int timesReadded, final String topicName)
    {
        statusRetries.labels(topicName).observe(timesReadded);
        return timesReadded;
    }

    /**
     * Observes under the external_provider label using the vendor string, and returns seconds.
     */
    @Override
    public double recordDocExtractionStartTime(final Stopwatch stopwatch, final String vendor) {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = millisToSeconds(timeInMilliseconds);
        startDocExtraction.labels(vendor).observe(timeInSeconds);
        return timeInSeconds;
    }

    @Override
    public void recordDocumentStart(final String vendor) {
        startedDocumentCount.labels(vendor).inc();
    }

    @Override
    public void recordDocumentCompletion(final String vendor) {
        completedDocumentCount.labels(vendor).inc();
    }

    @Override
    public void recordDownloadFailure(final String vendor) {
        failedDownloadCount.labels(vendor).inc();
    }

    /**
     * A batch of 50 documents falls first into the 60 bucket, since bounds are upper limits and 40
     * is below it.
     */
    @Override
    public void recordBatchSize(final int numDocsInBatch, final String vendor) {
        batchSize.labels(vendor).observe(numDocsInBatch);
    }

    @Override
    public void recordBatchError(final String vendor) {
        batchErrorCount.labels(vendor).inc();
    }

    @Override
    public void recordDownloadRetries(final int retryCount, final String vendor) {
        // Zero retries still counts as an observation and lands in the lowest bucket, 1.
        downloadRetries.labels(vendor).observe(retryCount);
    }
}
