/*
 * Contract each document extraction vendor client implements: starting or uploading documents,
 * polling job status, downloading and interpreting results, and building queue message tokens for
 * jobs and batches.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.configuration.testconnection.TestConnectionResult;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.queue.kafka.BatchMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken;
import com.talsatra.documentunderstanding.queue.kafka.PendingMessageToken;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface DocumentUnderstandingClient {
    /**
     * Results come wrapped in ClientResponse so an implementation can ask the caller to retry
     * instead of throwing.
     */
    ClientResponse<List<Document>> downloadToContent(DocExtractJob job, String vendorJobId)
            throws DocExtractionGenericException, TalsatraException;

    OcrResult interpret(List<Document> documents) throws IOException, DocExtractionException;

    /**
     * start, startBatch and upload all return retryable responses and may throw vendor or generic
     * extraction exceptions.
     */
    ClientResponse<DocExtractJob> start(Document document) throws DocExtractionGenericException, DocExtractionVendorException;

    ClientResponse<DocExtractBatch> startBatch(JobsBatch batch) throws DocExtractionGenericException, DocExtractionVendorException;

    ClientResponse<DocExtractJob> upload(Document document) throws DocExtractionGenericException, DocExtractionVendorException;

    /**
     * Status checks surface I/O failures directly and can signal a retry through the
     * ClientResponse flag.
     */
    ClientResponse<OcrOperationStatus> getJobStatus(String vendorJobId) throws IOException;

    /**
     * Token builders package a job or batch for the pending, download or batch queues; only the
     * pending token takes a processor id.
     */
    PendingMessageToken buildPendingMessageTokenForJob(DocExtractJob job, String processorId);

    DownloadMessageToken buildDownloadMessageTokenForJob(DocExtractJob job);

    BatchMessageToken buildMessageTokenForBatch(DocExtractBatch batch);

    Set<String> getVendorSupportedExtensions();

    Vendor getVendor();

    TestConnectionResult testConnection();
}
