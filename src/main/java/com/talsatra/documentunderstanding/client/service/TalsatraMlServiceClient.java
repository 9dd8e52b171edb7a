/*
 * Talsatra client that does its real work at download time. downloadToContent asks
 * TalsatraMlServiceDownloader to send the job's document to the ML service and store the raw reply
 * as a new document. interpret then hands those stored documents to TalsatraMlServiceInterpreter
 * to build an OcrResult. Download message tokens reuse the internal job ID, since start never
 * receives a vendor job ID.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.service.kvp.TalsatraMlServiceInterpreter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class TalsatraMlServiceClient extends TalsatraClient {
    private final TalsatraMlServiceDownloader talsatraMlServiceDownloader;
    private final TalsatraMlServiceInterpreter talsatraMlServiceInterpreter;

    public TalsatraMlServiceClient(TalsatraMlServiceDownloader talsatraMlServiceDownloader,
                                 TalsatraMlServiceInterpreter mlServiceInterpreter) {
        this.talsatraMlServiceDownloader = talsatraMlServiceDownloader;
        this.talsatraMlServiceInterpreter = mlServiceInterpreter;
    }

    /**
     * Requests a prediction for the job's document and returns the stored raw result Document.
     * @param docExtractJob the job that is ready for download
     * @param vendorJobId note that this is ignored entirely and only here for the convenience of the interface
     * @return the Talsatra Document holding the raw prediction, or a retry response if none was produced
     */
    @Override
    public ClientResponse<List<Document>> downloadToContent(DocExtractJob docExtractJob, String vendorJobId)
            throws DocExtractionGenericException {
        // The downloader fetches and sends the source document's content ID, not the job ID.
        long documentId = docExtractJob.getTalsatraDocId();
        Optional<Document> predictResults = talsatraMlServiceDownloader.predict(documentId);
        if (predictResults.isPresent()) {
            Document rawResultsDocument = predictResults.get();
            return ClientResponse.buildResponse(Collections.singletonList(rawResultsDocument));
        } else {
            // An empty result covers a missing service URL, a non-2xx status and any caught
            // request or storage error. Each of these is counted and turned into a retry response
            // rather than an exception.
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.talsatra.kvp.predict.error.retryCount");
            return ClientResponse.retryResponse();
        }
    }

    @Override
    public OcrResult interpret(List<Document> rawResultsDoc) throws IOException, DocExtractionException {
        // Expects the documents produced by downloadToContent, which holds exactly one stored raw
        // result.
        return talsatraMlServiceInterpreter.interpretDocuments(rawResultsDoc);
    }

    @Override
    public Vendor getVendor() {
        return Vendor.TALSATRA_ML;
    }

    @Override
    public DownloadMessageToken buildDownloadMessageTokenForJob(DocExtractJob docExtractJob) {
        // The same job ID fills both the string vendor job ID and the numeric job ID; a null ID
        // becomes the string "null" through String.valueOf.
        Long talsatraJobId = docExtractJob.getId();
        return new DownloadMessageToken(this.getVendor(), String.valueOf(talsatraJobId), talsatraJobId);
    }
}
