/*
 * Supplies cleanup settings from the conf.documentExtraction.folder bundle, each with a fallback.
 * Defaults: run daily, age out after 30 days, trigger at 10 GiB, trim to 8 GiB. The cleanup task
 * treats a non-positive maxDocumentAge or maxSize as turning that pass off.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

/**
 * Configuration values for the document extraction folder
 */
public class DocumentExtractionFolderConfiguration extends AbstractConfiguration {
    private static final String RESOURCE_BUNDLE = "conf.documentExtraction.folder";

    /**
     * 1024 * 1024 * 1024 is evaluated in int arithmetic and fits, since it equals 2^30. The later
     * multiplications by 10 and 8 happen in long because this constant is long.
     */
    private static final long GB_IN_BYTES = 1024 * 1024 * 1024;
    private static final long DEFAULT_MAX_SIZE = 10 * GB_IN_BYTES; // 10 GB
    private static final long DEFAULT_REDUCED_SIZE = 8 * GB_IN_BYTES; // 8 GB

    public DocumentExtractionFolderConfiguration() {
        super(RESOURCE_BUNDLE, false);
    }

    public Long getCleanupIntervalTimeMs() {
        // The fallback is one day, 86,400,000 ms.
        return getDuration("cleanupInterval", DateUtils.Duration.HOUR, TimeUnit.DAYS.toMillis(1));
    }

    public Long getMaxDocumentAge() {
        return getDuration("maxDocumentAge", DateUtils.Duration.HOUR, TimeUnit.DAYS.toMillis(30));
    }

    public Long getMaxDocumentExtractionFolderSize() {
        return getLong("maxSize", DEFAULT_MAX_SIZE);
    }

    public Long getDocumentExtractionReducedFolderSize() {
        return getLong("reducedSize", DEFAULT_REDUCED_SIZE);
    }
}
