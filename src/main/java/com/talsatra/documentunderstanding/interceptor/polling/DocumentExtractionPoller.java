/*
 * Defines the polling sequence shared by both extraction pollers. getOcrStatusAndHandleResult
 * first lets the subclass decide whether the remote execution is still pending, then fetches the
 * OCR job status and routes it to one handler per status. Subclasses supply the pending check, the
 * status lookup, and the pending and complete handlers. The three failure handlers here set FAILED
 * with a fixed message.
 */
package com.talsatra.documentunderstanding.interceptor.polling;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;

public abstract class DocumentExtractionPoller {

    private static final String DOC_EXTRACTION_FAILED_ERROR_MESSAGE = "Document extraction failed.";
    private static final String INVALID_EXTRACTION_ID_ERROR_MESSAGE = "Unable to return extraction status because an invalid document extraction ID parameter was passed." ;
    private static final String UNKNOWN_EXTRACTION_STATUS_ERROR_MESSAGE = "Unknown document extraction status returned.";

    /**
     * Package-private so that subclasses can record success. A subclass may hide it with its own
     * constant, as the custom-entity poller does.
     */
    static final String METRIC_OCR_RESULT_SUCCESS =
            "AISkill.docExtraction.model.inference.smartServiceExecution.success";

    private static final String METRIC_OCR_RESULT_ERROR =
            "AISkill.docExtraction.model.inference.smartServiceExecution.error";

    abstract boolean isSmartServiceExecutionPending(RemoteGetAsyncExecutionResultsResponse response);

    abstract OcrOperationStatus getOcrJobStatus(RemoteGetAsyncExecutionResultsResponse response) throws DocExtractionGenericException;

    abstract RemoteGetAsyncExecutionResultsResponse handleCompleteExtractionStatus(RemoteGetAsyncExecutionResultsResponse response, String executionId) throws DocExtractionException;

    abstract RemoteGetAsyncExecutionResultsResponse handlePendingStatus(RemoteGetAsyncExecutionResultsResponse response);

    /**
     * Records one error metric, then marks the response FAILED with the generic failure message.
     */
    public RemoteGetAsyncExecutionResultsResponse handleErrorExtractionStatus(RemoteGetAsyncExecutionResultsResponse response) {
        ProductMetricsAggregatedDataCollector.recordData(METRIC_OCR_RESULT_ERROR, 1);
        return response.status(RemoteGetAsyncExecutionResultsResponse.StatusEnum.FAILED)
                .errorMessage(DOC_EXTRACTION_FAILED_ERROR_MESSAGE);
    }

    public RemoteGetAsyncExecutionResultsResponse handleInvalidIdExtractionStatus(RemoteGetAsyncExecutionResultsResponse response) {
        ProductMetricsAggregatedDataCollector.recordData(METRIC_OCR_RESULT_ERROR, 1);
        return response.status(RemoteGetAsyncExecutionResultsResponse.StatusEnum.FAILED)
                .errorMessage(INVALID_EXTRACTION_ID_ERROR_MESSAGE);
    }

    /**
     * Unlike the error and invalid-ID handlers, this one records no error metric.
     */
    public RemoteGetAsyncExecutionResultsResponse handleUnknownExtractionStatus(RemoteGetAsyncExecutionResultsResponse response) {
        return response.status(RemoteGetAsyncExecutionResultsResponse.StatusEnum.FAILED)
                .errorMessage(UNKNOWN_EXTRACTION_STATUS_ERROR_MESSAGE);
    }

    public RemoteGetAsyncExecutionResultsResponse getOcrStatusAndHandleResult(RemoteGetAsyncExecutionResultsResponse response,
    String executionId) throws DocExtractionException {

        // Returning early skips the OCR lookup entirely and hands back the response untouched
        // while the subclass reports the remote execution as pending.
        if (isSmartServiceExecutionPending(response)) {
            return response;
        }

        // The lookup may throw DocExtractionGenericException, which leaves this method before any
        // handler runs.
        OcrOperationStatus extractionStatus = getOcrJobStatus(response);
        // For example, COMPLETE calls handleCompleteExtractionStatus with the execution ID, which
        // may throw DocExtractionException to the caller. Any status outside the four named cases
        // falls to the unknown-status handler.
        switch (extractionStatus) {
            case ERROR:
                response = handleErrorExtractionStatus(response);
                break;
            case INVALID_ID:
                response = handleInvalidIdExtractionStatus(response);
                break;
            case IN_PROGRESS:
                response = handlePendingStatus(response);
                break;
            case COMPLETE:
                response = handleCompleteExtractionStatus(response, executionId);
                break;
            default:
                response = handleUnknownExtractionStatus(response);
                break;
        }

        return response;
    }
}
