/*
 * Polls legacy document extraction runs by reading an extraction summary from the remote response
 * and asking DocumentUnderstandingService for the OCR job status. Unlike the custom-entity poller,
 * it never treats the remote execution as pending, so every poll performs the status lookup. On
 * completion it returns only the two common variables, populated as structured or not according to
 * the summary.
 */
package com.talsatra.documentunderstanding.interceptor.polling;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionException;
import com.talsatra.documentunderstanding.client.aiskill.LegacyDocExtractionDataSummary;
import com.talsatra.documentunderstanding.client.aiskill.LegacyExtractionDataSupplier;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;

import java.util.List;

public class LegacyDocumentExtractionPoller extends DocumentExtractionPoller {
    private final LegacyExtractionDataSupplier legacyExtractionDataSupplier;
    private final DocumentUnderstandingService documentUnderstandingService;

    public LegacyDocumentExtractionPoller(LegacyExtractionDataSupplier legacyExtractionDataSupplier, DocumentUnderstandingService documentUnderstandingService) {
        this.legacyExtractionDataSupplier = legacyExtractionDataSupplier;
        this.documentUnderstandingService = documentUnderstandingService;
    }

    @Override
    public boolean isSmartServiceExecutionPending(RemoteGetAsyncExecutionResultsResponse response) {
        // Always false, so getOcrStatusAndHandleResult never returns early for this poller,
        // whatever the remote status.
        return false;
    }

    @Override
    public OcrOperationStatus getOcrJobStatus(RemoteGetAsyncExecutionResultsResponse response) throws DocExtractionGenericException {
        LegacyDocExtractionDataSummary extractionDataSummary = getLegacyExtractionDataSummary(response);
        return documentUnderstandingService.getOcrOperationStatus(extractionDataSummary.getExtractionId());
    }

    /**
     * The status is not forced to PENDING, so it stays whatever the remote service reported, and
     * the interceptor audits it unless that status is PENDING.
     */
    @Override
    public RemoteGetAsyncExecutionResultsResponse handlePendingStatus(RemoteGetAsyncExecutionResultsResponse response) {
        // If the pending status is reached, we will just return the response as is.
        return response;
    }

    @Override
    public RemoteGetAsyncExecutionResultsResponse handleCompleteExtractionStatus(RemoteGetAsyncExecutionResultsResponse response, String executionId) throws DocExtractionException {
        // The summary is read from the response a second time here, after getOcrJobStatus already
        // read it, because its structured-document flag decides how the extracted data is
        // populated.
        LegacyDocExtractionDataSummary extractionDataSummary = getLegacyExtractionDataSummary(response);
        List<RemoteSafeActivityReturnVariable> returnVariables = new CommonReturnVariablesBuilder(documentUnderstandingService).getCommonReturnVariables(executionId, extractionDataSummary.isStructuredDoc());
        // This poller has no constant of its own, so the success metric uses the base class key.
        ProductMetricsAggregatedDataCollector.recordData(METRIC_OCR_RESULT_SUCCESS, 1);
        return response.status(RemoteGetAsyncExecutionResultsResponse.StatusEnum.DONE).results(returnVariables);
    }

    private LegacyDocExtractionDataSummary getLegacyExtractionDataSummary(RemoteGetAsyncExecutionResultsResponse response) throws DocExtractionGenericException {
        try {
            // Supplier failures are rethrown as DocExtractionGenericException, which propagates
            // out of both the status lookup and the completion handler.
            return legacyExtractionDataSupplier.getLegacyExtractionDataSummary(response);
        } catch (AiSkillDocExtractionException e) {
            throw new DocExtractionGenericException(e);
        }
    }
}
