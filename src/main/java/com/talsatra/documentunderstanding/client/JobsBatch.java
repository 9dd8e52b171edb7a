/*
 * Holds a collection of extraction jobs together with a processor id. The one-argument constructor
 * passes an empty string, so that path never yields a null id; the collection is stored as given.
 */
package com.talsatra.documentunderstanding.client;

import com.appiancorp.documentunderstanding.persistence.DocExtractJob;

import java.util.Collection;

public class JobsBatch {
    private Collection<DocExtractJob> jobs;
    private String processorId;

    public JobsBatch(Collection<DocExtractJob> jobs) {
        this(jobs, "");
    }

    public JobsBatch(Collection<DocExtractJob> jobs, String processorId) {
        this.jobs = jobs;
        this.processorId = processorId;
    }

    public Collection<DocExtractJob> getJobs() {
        return jobs;
    }

    public String getProcessorId() {
        return processorId;
    }
}
