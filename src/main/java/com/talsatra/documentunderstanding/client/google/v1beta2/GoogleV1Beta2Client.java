/*
 * Starts a Google OCR batch. It collects the external filenames of the jobs' input documents and
 * has the vision client start one OCR operation for all of them. It then builds a not-done
 * GoogleBatch holding the returned operation id and both configured bucket names, and attaches
 * that one batch to each job's input document. The GoogleClient superclass supplies the behavior
 * not shown here.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.JobsBatch;
import com.talsatra.documentunderstanding.client.google.GoogleClient;
import com.talsatra.documentunderstanding.client.google.GoogleClientConnectionTester;
import com.talsatra.documentunderstanding.client.google.GoogleStorageClient;
import com.talsatra.documentunderstanding.client.google.GoogleVisionClient;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingLocalizer;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GoogleV1Beta2Client extends GoogleClient {
    private final GoogleConfiguration configuration;
    private final GoogleVisionClient visionClient;

    public GoogleV1Beta2Client(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                               DocumentUnderstandingResponseToOcrResult interpreter,
                               GoogleConfiguration configuration,
                               DocumentUnderstandingLocalizer documentUnderstandingLocalizer,
                               GoogleVisionClient visionClient,
                               GoogleStorageClient storageClient) {
        super(contentServiceAdapter, interpreter, configuration, documentUnderstandingLocalizer, visionClient, storageClient);
        this.configuration = configuration;
        this.visionClient = visionClient;
    }

    /**
     * Constructor for tests that also takes a connection tester; it keeps the same configuration
     * and vision client fields as the main constructor.
     */
    @VisibleForTesting
    public GoogleV1Beta2Client(DocumentUnderstandingResponseToOcrResult interpreter,
                               GoogleVisionClient visionClient,
                               GoogleStorageClient storageClient,
                               GoogleConfiguration configuration,
                               GoogleClientConnectionTester googleClientConnectionTester) {
        super(interpreter, visionClient, storageClient, configuration, googleClientConnectionTester);
        this.configuration = configuration;
        this.visionClient = visionClient;
    }

    @Override
    public ClientResponse<DocExtractBatch> startBatch(JobsBatch jobsBatch) throws DocExtractionGenericException, DocExtractionVendorException {
        Collection<DocExtractJob> jobs = jobsBatch.getJobs();
        // The uuids are in the iteration order of the jobs collection; each one is the external
        // filename under which that job's input was stored.
        List<String> uuids = jobs.stream().map(job -> job.getGoogleInputDocument().getExternalFilename()).collect(Collectors.toList());

        ClientResponse<String> operationIdResponse = visionClient.startOcr(uuids);
        // A retryable failure to start OCR is passed back as a retry with the vision client's own
        // fallback exception, and no batch is created.
        if (operationIdResponse.isRetryableError()) {
            return ClientResponse.retryResponseWithException(operationIdResponse.getFallbackException());
        }
        String externalOperationId = operationIdResponse.getResultObject();

        // The batch starts as not done and is stamped with the current time. It records the bucket
        // names configured at call time, which are the same buckets the storage client reads from
        // configuration.
        GoogleBatch googleBatch = GoogleBatch.builder().setDestinationBucket(configuration.getDestinationBucket())
            .setSourceBucket(configuration.getSourceBucket())
            .setDone(false)
            .setGoogleJobId(externalOperationId)
            .setCreateTime(Timestamp.from(Instant.now())).build();
        // Every job's input document gets the same GoogleBatch instance; nothing is persisted in
        // this method.
        jobs.forEach(job -> job.getGoogleInputDocument().setBatch(googleBatch));
        return ClientResponse.buildResponse(googleBatch);
    }

    @Override
    public Vendor getVendor() {
        // Identifies this client as the Google vendor.
        return Vendor.GOOGLE;
    }
}
