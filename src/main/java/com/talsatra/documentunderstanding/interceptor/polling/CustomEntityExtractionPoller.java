/*
 * Polls custom entity extraction runs. The supplier reads the extraction data from the remote
 * response, and its extraction ID is used to ask DocumentUnderstandingService for the OCR status.
 * On completion the poller returns the shared return variables plus a ConfidenceScores variable
 * copied from the remote response. The base class drives the calls, and this class treats a remote
 * PENDING status as still running, so no OCR lookup happens until the remote side moves on. Its
 * fields are all final, so one instance can serve repeated polls.
 */
package com.talsatra.documentunderstanding.interceptor.polling;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionException;
import com.talsatra.documentunderstanding.client.aiskill.CustomEntityExtractionDataSupplier;
import com.talsatra.documentunderstanding.client.aiskill.ReturnVariablesExtractor;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.List;

public class CustomEntityExtractionPoller extends DocumentExtractionPoller {

    private final CustomEntityExtractionDataSupplier customEntityExtractionDataSupplier;
    private final DocumentUnderstandingService documentUnderstandingService;
    private static final String OUTPUT_NAME_CONFIDENCE_SCORES = "ConfidenceScores";
    /**
     * Custom entity extraction results are always populated as structured documents, whatever the
     * response contains.
     */
    private static final boolean IS_STRUCTURED_DOC = true;

    public CustomEntityExtractionPoller(CustomEntityExtractionDataSupplier customEntityExtractionDataSupplier, DocumentUnderstandingService documentUnderstandingService) {
        this.customEntityExtractionDataSupplier = customEntityExtractionDataSupplier;
        this.documentUnderstandingService = documentUnderstandingService;
    }

    @Override
    public OcrOperationStatus getOcrJobStatus(RemoteGetAsyncExecutionResultsResponse response) throws DocExtractionGenericException {
        CustomEntityExtractionData customEntityExtractionData = getCustomEntityExtractionData(response);
        return documentUnderstandingService.getOcrOperationStatus(customEntityExtractionData.getExtractionId());
    }

    @Override
    public boolean isSmartServiceExecutionPending(RemoteGetAsyncExecutionResultsResponse response) {
        return response.getStatus().equals(RemoteGetAsyncExecutionResultsResponse.StatusEnum.PENDING);
    }

    @Override
    public RemoteGetAsyncExecutionResultsResponse handlePendingStatus(RemoteGetAsyncExecutionResultsResponse response) {
        // Forcing PENDING matters because the interceptor audits only responses whose status is
        // not PENDING, so an IN_PROGRESS OCR job produces no audit entry.
        response.setStatus(RemoteGetAsyncExecutionResultsResponse.StatusEnum.PENDING);
        return response;
    }

    @Override
    public RemoteGetAsyncExecutionResultsResponse handleCompleteExtractionStatus(RemoteGetAsyncExecutionResultsResponse response,
                                                                                 String executionId) throws DocExtractionException {
        // The common list is mutable, so the confidence scores are appended after DocExtractionId
        // and ExtractedData, giving three results in that order.
        List<RemoteSafeActivityReturnVariable> returnVariables = new CommonReturnVariablesBuilder(documentUnderstandingService).getCommonReturnVariables(executionId, IS_STRUCTURED_DOC);
        returnVariables.add(getConfidenceScoresReturnVariable(response));
        // This uses the class's own METRIC_OCR_RESULT_SUCCESS, which hides the base class constant
        // of the same name, so success here is counted under a different key than in the legacy
        // poller.
        ProductMetricsAggregatedDataCollector.recordData(METRIC_OCR_RESULT_SUCCESS, 1);
        return response.status(RemoteGetAsyncExecutionResultsResponse.StatusEnum.DONE).results(returnVariables);
    }

    private static final String METRIC_OCR_RESULT_SUCCESS =
            "smartService.remoteSmartService.aiSkillDocumentExtraction23r4.execution.success";

    private RemoteSafeActivityReturnVariable getConfidenceScoresReturnVariable(RemoteGetAsyncExecutionResultsResponse response) {
        // Optional.get throws NoSuchElementException when the response has no ConfidenceScores
        // variable. That unchecked exception escapes the interceptor's DocExtractionException
        // handler and reaches its outer catch instead.
        RemoteSafeActivityReturnVariable confidenceScoresReturnVariable = new ReturnVariablesExtractor().extract(response, OUTPUT_NAME_CONFIDENCE_SCORES).get();
        TypedValue confidenceScoresTypedValue = confidenceScoresReturnVariable.getValue();
        // The remote value is rewrapped as a VARIANT, matching the variant form used for
        // ExtractedData.
        TypedValue confidenceScoresAsVariant = new TypedValue(TalsatraTypeLong.VARIANT, confidenceScoresTypedValue);
        return new RemoteSafeActivityReturnVariable().name(OUTPUT_NAME_CONFIDENCE_SCORES)
                .value(confidenceScoresAsVariant)
                .value(confidenceScoresAsVariant);
    }

    private CustomEntityExtractionData getCustomEntityExtractionData(RemoteGetAsyncExecutionResultsResponse response) throws DocExtractionGenericException {
        try {
            return customEntityExtractionDataSupplier.getExtractionData(response);
        } catch (AiSkillDocExtractionException e) {
            throw new DocExtractionGenericException(e);
        }
    }
}
