/*
 * Base behaviour for Talsatra document-understanding clients, where extraction happens in one
 * synchronous call at download time. start records a job locally without contacting a service, and
 * getJobStatus reports COMPLETE at once, so a job goes straight to download. The upload, batch and
 * pending-token paths all throw UnsupportedOperationException.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.JobsBatch;
import com.talsatra.documentunderstanding.configuration.testconnection.TestConnectionResult;
import com.talsatra.documentunderstanding.queue.kafka.BatchMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.PendingMessageToken;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class TalsatraClient implements DocumentUnderstandingClient {

    /**
     * No remote call is made: the job just links the document ID to this client's vendor, which
     * the subclass supplies through getVendor.
     */
    @Override
    public ClientResponse<DocExtractJob> start(Document document) {
        DocExtractJob docExtractJob = DocExtractJob.builder()
                .setTalsatraDocId(document.getId())
                .setVendor(this.getVendor())
                .build();
        return ClientResponse.buildResponse(docExtractJob);
    }

    /**
     * Like upload and the two token builders below, this throws unconditionally.
     */
    @Override
    public ClientResponse<DocExtractBatch> startBatch(JobsBatch jobsBatch) {
        throw new UnsupportedOperationException("The TalsatraClient does not support uploading/batching");
    }

    @Override
    public ClientResponse<DocExtractJob> upload(Document document) {
        throw new UnsupportedOperationException("The TalsatraClient does not support uploading/batching");
    }

    /**
     * The vendor job ID is not inspected; every job is reported complete because the work runs
     * inside downloadToContent.
     */
    @Override
    public ClientResponse<OcrOperationStatus> getJobStatus(String vendorJobId) {
        return ClientResponse.buildResponse(OcrOperationStatus.COMPLETE);
    }

    @Override
    public PendingMessageToken buildPendingMessageTokenForJob(DocExtractJob docExtractJob, String processorId) {
        throw new UnsupportedOperationException("The TalsatraClient does not support uploading/batching");
    }

    @Override
    public BatchMessageToken buildMessageTokenForBatch(DocExtractBatch docExtractBatch) {
        throw new UnsupportedOperationException("The TalsatraClient does not support uploading/batching");
    }

    /**
     * The set holds a single lower-case entry, "pdf".
     */
    @Override
    public Set<String> getVendorSupportedExtensions() {
        return ImmutableSet.of("pdf");
    }

    /**
     * Always succeeds without contacting any service.
     */
    @Override
    public TestConnectionResult testConnection() {
        return TestConnectionResult.success();
    }
}
