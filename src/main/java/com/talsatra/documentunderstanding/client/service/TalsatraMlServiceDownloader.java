/*
 * Sends one document to the Talsatra ML extraction service and saves the JSON reply as a new
 * content document. predict builds the endpoint from the configured base URL, the request factory
 * opens the document stream, and TalsatraMlServiceRestClient posts it. A 2xx reply is stored under
 * a name derived from the document ID. Every failure caught here is logged and reported as an
 * empty Optional, so callers see either a stored document or nothing. Metrics go to the injected
 * KvpMetricsCollector and to the static product metrics collector.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.adminconsole.awstextract.EnhancedOcrSupportServiceException;
import com.talsatra.documentunderstanding.client.service.kvp.metrics.KvpMetricsCollector;
import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.common.monitoring.Stopwatch;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suiteapi.common.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalsatraMlServiceDownloader {

    /**
     * Appended to the configured base URL, so a base "X" yields "X/api/v1/extractions".
     */
    private static final String PREDICT_ENDPOINT_TEMPLATE = "%s/api/v1/extractions";
    private static final String NON_200_ERROR_MESSAGE = "Non-200 status code received ({}) for document ID {}";
    private static final Logger LOG = LoggerFactory.getLogger(TalsatraMlServiceDownloader.class);

    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    private final DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration;
    private DocumentExtractionConfiguration documentExtractionConfiguration;
    private final KvpMetricsCollector kvpMetricsCollector;
    private DocumentExtractionRequestFactory documentExtractionRequestFactory;
    private final TalsatraMlServiceRestClient talsatraMlServiceRestClient;


    public TalsatraMlServiceDownloader(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                     DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration,
                                     DocumentExtractionConfiguration documentExtractionConfiguration,
                                     TalsatraMlServiceRestClient talsatraMlServiceRestClient, KvpMetricsCollector kvpMetricsCollector, DocumentExtractionRequestFactory documentExtractionRequestFactory) {
        this.contentServiceAdapter = contentServiceAdapter;
        this.documentExtractionTalsatraServiceConfiguration = documentExtractionTalsatraServiceConfiguration;
        this.documentExtractionConfiguration = documentExtractionConfiguration;
        this.talsatraMlServiceRestClient = talsatraMlServiceRestClient;
        this.kvpMetricsCollector = kvpMetricsCollector;
        this.documentExtractionRequestFactory = documentExtractionRequestFactory;
    }

    public Optional<Document> predict(Long documentId) throws DocExtractionGenericException {
        String kvpServiceUrl = documentExtractionTalsatraServiceConfiguration.getDocumentExtractionServiceUrl();

        // With no URL configured, nothing is sent or counted, and the caller gets an empty result.
        if (kvpServiceUrl != null) {
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.talsatra.kvp.predict.request.requestCount");
            return predictKvpValues(String.format(PREDICT_ENDPOINT_TEMPLATE, kvpServiceUrl), documentId);
        }
        return Optional.empty();
    }

    private Optional<Document> predictKvpValues(String kvpServiceUrl, Long documentId) {
        // Started before the request is built, so the measured time also covers opening the
        // document and encoding it.
        Stopwatch predictionStopwatch = new Stopwatch();
        try {
            // If building the request fails, the outer catch handles it and the round-trip metric
            // is not recorded, because that finally belongs to the inner try.
            DocumentExtractionRequest request = documentExtractionRequestFactory.createRequest(kvpServiceUrl, documentId);
            // The cast lets try-with-resources close the response on every exit from the block.
            try (CloseableHttpResponse response = (CloseableHttpResponse) talsatraMlServiceRestClient.executePost(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // The status is counted in both collectors before the success check, so failed
                // calls appear in both.
                kvpMetricsCollector.recordResponseCount(statusCode);
                recordStatusCodeMetric(statusCode);
                // Only 2xx goes on to storage; for example, a 404 is logged at warn level and
                // yields an empty Optional.
                if (HttpResponseHelper.isNotSuccessCode(statusCode)) {
                    LOG.warn(NON_200_ERROR_MESSAGE, statusCode, documentId);
                    return Optional.empty();
                }
                return storeServiceResponseAsDocument(documentId, predictionStopwatch, response);
            } catch (ConnectionPoolTimeoutException e) {
                LOG.error("Document Extraction: Connection pool timeout", e);
                return Optional.empty();
            } finally {
                // Runs on every exit from the inner block, including early returns, the storage
                // path and a failed send, so each attempted send gives one round-trip sample.
                ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.talsatra.kvp.predict.request.roundTripMs", predictionStopwatch.measureMillis());
            }
        } catch (InsufficientNameUniquenessException | InvalidContentException | StorageLimitException |
                 PrivilegeException | DuplicateUuidException | IOException | EnhancedOcrSupportServiceException |
                 DocumentExtractionRequestFactoryException e) {
            // Content-store failures, I/O errors, region lookup failures and request-building
            // failures all end here and are counted as unexpected errors.
            LOG.error("Error requesting Talsatra KVP service", e);
            kvpMetricsCollector.recordUnexpectedErrorDuringPrediction();
            return Optional.empty();
        }
    }

    /**
     * Reads the whole entity as a string, records its length, stores it as a JSON document and
     * records the duration against the status code. Any storage exception propagates to
     * predictKvpValues.
     */
    private Optional<Document> storeServiceResponseAsDocument(Long documentId, Stopwatch predictionStopwatch, CloseableHttpResponse response) throws IOException, InvalidContentException, StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException {
        int statusCode = response.getStatusLine().getStatusCode();
        String rawResponse = EntityUtils.toString(response.getEntity());
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.talsatra.kvp.predict.result.raw.contentLength", rawResponse.length());

        // The name follows the source document, so ID 42 gives "ML_rawResult_for_42", and repeated
        // predictions for one document reuse that name.
        String rawResultDocName = "ML_rawResult_for_" + documentId;
        Document storedDocument = contentServiceAdapter.storeJsonAsDocument(rawResultDocName, rawResponse);
        // Measured after storage, so this duration includes the write to content and not just the
        // network call.
        kvpMetricsCollector.recordPredictionDuration(statusCode, predictionStopwatch.measureMillis());
        return Optional.of(storedDocument);
    }

    private void recordStatusCodeMetric(int statusCode) {
        // One metric name per status code, so 503 yields a key ending in ".response.503".
        String statusCodeMetric = String.format("documentExtraction.execution.startDocExtraction.talsatra.kvp.predict.response.%s", statusCode);
        ProductMetricsAggregatedDataCollector.recordData(statusCodeMetric);
    }
}
