/*
 * Publishes three Prometheus gauges under the storage subsystem, which the folder cleanup task
 * fills once per run. Each setter replaces the gauge's value, so the gauges show the latest run's
 * folder size and deletion counts, not running totals.
 */
package com.talsatra.documentunderstanding.common;

import com.talsatra.documentunderstanding.metrics.DocExtractMetricsCollector;

import io.prometheus.client.Gauge;

public class DocExtractStorageMetricsCollector extends DocExtractMetricsCollector {
    private static final String STORAGE_SUBSYSTEM = "storage";
    private static final String SIZE_OF_FOLDER_MEGABYTES = "size_of_folder_megabytes";
    private static final String NUMBER_OF_DELETED_JOBS_BY_FILE_SIZE = "number_of_deleted_jobs_by_file_size";
    private static final String NUMBER_OF_DELETED_JOBS_BY_AGE = "number_of_deleted_jobs_by_age";

    public DocExtractStorageMetricsCollector() {
        super(STORAGE_SUBSYSTEM);
    }

    /**
     * These initializers run after the super(STORAGE_SUBSYSTEM) call returns, even though they are
     * written below the constructor, so buildGauge already sees the subsystem.
     */
    private final Gauge sizeOfDocumentFolder = buildGauge(SIZE_OF_FOLDER_MEGABYTES, "size of the document extraction folder in Megabytes");
    private final Gauge numberOfDeletedJobsByFileSize = buildGauge(NUMBER_OF_DELETED_JOBS_BY_FILE_SIZE, "number of cleaned up document extraction jobs by file size");
    private final Gauge numberOfDeletedJobsByAge = buildGauge(NUMBER_OF_DELETED_JOBS_BY_AGE, "number of cleaned up document extraction jobs by age");

    /**
     * The caller passes whole megabytes, already truncated by integer division.
     */
    public void recordSizeOfDocumentFolder(long size) {
        sizeOfDocumentFolder.set(size);
    }

    public void recordNumberOfDeletedJobsByFileSize(int count) {
        numberOfDeletedJobsByFileSize.set(count);
    }

    public void recordNumberOfDeletedJobsByAge(int count) {
        numberOfDeletedJobsByAge.set(count);
    }
}
