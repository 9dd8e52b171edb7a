/*
 * Gates and prepares asynchronous remote executions of document extraction AI skills.
 * interceptExecution first checks that AI skill services are supported and that exactly one file
 * was passed. If either check fails, it audits the failure and throws an InterceptorException.
 * Otherwise it registers an extraction job for that file's document and adds the returned job id
 * as the ExtractionId input on the same request object. It then hands the request to the wrapped
 * function. Success is audited with the execution id; failures are audited only when the failure
 * handler's reaction is a fatal error, and are then rethrown unchanged.
 */
package com.talsatra.documentunderstanding.interceptor;

import com.talsatra.aiservices.audit.AiAuditor;
import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.appiancorp.object.remote.aiskill.AiSkillServicesSupportChecker;
import com.appiancorp.object.remote.aiskill.decorator.TypedValuePrinter;
import com.appiancorp.object.remote.interceptor.RemoteExecutionInterceptor;
import com.appiancorp.process.engine.async.remote.RemoteServiceFailureHandler;
import com.appiancorp.process.engine.async.remote.Rs2FrameworkReaction;
import com.appiancorp.process.engine.async.remote.exception.InterceptorException;
import com.appiancorp.rss.client.invoker.ApiException;
import com.appiancorp.rss.client.model.RemoteActivityClassParameter;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncRequestParameters;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncResponse;
import com.appiancorp.rss.client.model.RemoteFileInformation;
import com.appiancorp.suiteapi.common.exceptions.TalsatraErrorCodeFormatter;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class DocumentExtractionExecInterceptor implements RemoteExecutionInterceptor {

    /**
     * Error used when AI skill services are not supported; its message is formatted with
     * errorCodeFormatter for the audit record before the exception is thrown.
     */
    private static final ErrorCode ERROR_UNSUPPORTED = ErrorCode.DOC_EXTRACT_ERROR_AI_SKILL_TURNED_OFF;
    /**
     * Error used when the file list is null or does not hold exactly one entry.
     */
    private static final ErrorCode ERROR_FILE_COUNT = ErrorCode.FEATURE_TOGGLED_OFF;
    private static final AiAuditor.Feature FEATURE = AiAuditor.Feature.AI_SKILL_DOCUMENT_EXTRACTION;

    // Key under which the page count metric name is passed in the extraction job config.
    public static final String KEY_METRIC_AI_SKILL_EXECUTION_PAGE_COUNT = "METRIC_AI_SKILL_EXECUTION_PAGE_COUNT";

    /**
     * Page count metric chosen when the request carries no ConfidenceThreshold input.
     */
    static final String METRIC_LEGACY_AI_SKILL_EXECUTION_PAGE_COUNT =
            "AISkill.docExtraction.model.inference.smartServiceExecution.doc.pageCount";

    /**
     * Page count metric chosen when the request carries a ConfidenceThreshold input.
     */
    static final String METRIC_CEE_AI_SKILL_EXECUTION_PAGE_COUNT =
            "AISkill.docExtraction.model.inference.smartServiceExecution.CUSTOM_ENTITY_EXTRACTION.doc.pageCount";

    /**
     * Name of the input that updateRequestParams appends to carry the job id returned by addJob.
     */
    private static final String EXTRACTION_ID_INPUT_PARAM_NAME = "ExtractionId";
    private static final String CONFIDENCE_THRESHOLD_INPUT_PARAM_NAME = "ConfidenceThreshold";
    /**
     * Matched case-insensitively; this input is left out of the audited input text and supplies
     * the AI skill id instead.
     */
    private static final String AI_SKILL_INPUT_PARAM_NAME = "AiSkill";

    private final DocumentUnderstandingService documentUnderstandingService;
    private final AiSkillServicesSupportChecker aiSkillServicesSupportChecker;
    private final AiAuditor aiAuditor;
    private final TypedValuePrinter typedValuePrinter;
    private final RemoteServiceFailureHandler failureHandler;
    /**
     * Formats error code messages for audit records; the Spring config passes a LocaleFormatter
     * built from the administrator locale.
     */
    private final TalsatraErrorCodeFormatter errorCodeFormatter;

    public DocumentExtractionExecInterceptor(
            final DocumentUnderstandingService documentUnderstandingService,
            final AiSkillServicesSupportChecker aiSkillServicesSupportChecker,
            final AiAuditor aiAuditor,
            final TypedValuePrinter typedValuePrinter,
            final RemoteServiceFailureHandler failureHandler,
            final TalsatraErrorCodeFormatter errorCodeFormatter) {
        this.documentUnderstandingService = documentUnderstandingService;
        this.aiSkillServicesSupportChecker = aiSkillServicesSupportChecker;
        this.aiAuditor = aiAuditor;
        this.typedValuePrinter = typedValuePrinter;
        this.failureHandler = failureHandler;
        this.errorCodeFormatter = errorCodeFormatter;
    }

    @Override
    public String getKey() {
        return "ai_skill_document_extraction";
    }

    @Override
    public RemoteExecuteAsyncResponse interceptExecution(
            final Function<RemoteExecuteAsyncRequestParameters, RemoteExecuteAsyncResponse> function,
            final RemoteExecuteAsyncRequestParameters requestParams,
            final List<RemoteFileInformation> remoteFileInformationList)
            throws ApiException {

        // Both values are computed before any check, so every audit entry below, including the two
        // rejection entries, carries the skill id and the printed inputs.
        final String input = getInput(requestParams);
        final String aiSkillId = getAiSkillId(requestParams);

        // The support check runs before the file count check, so an unsupported environment is
        // reported even when the file count is also wrong.
        if (!aiSkillServicesSupportChecker.areAiSkillServicesSupported()) {
            aiAuditor.auditExecution(FEATURE, aiSkillId, input, ERROR_UNSUPPORTED.getMessage(errorCodeFormatter));
            throw new InterceptorException(ERROR_UNSUPPORTED);
        }

        // Only extraction of exactly one file is supported.
        if (remoteFileInformationList == null || remoteFileInformationList.size() != 1) {
            aiAuditor.auditExecution(FEATURE, aiSkillId, input, ERROR_FILE_COUNT.getMessage(errorCodeFormatter));
            throw new InterceptorException(ERROR_FILE_COUNT);
        }

        try {
            final RemoteExecuteAsyncRequestParameters newRequestParams = updateRequestParams(
                    requestParams, remoteFileInformationList);
            // The wrapped function receives the same object that was passed in, now with the
            // ExtractionId input added.
            final RemoteExecuteAsyncResponse response = function.apply(newRequestParams);
            // The input is audited only after the call returns, because the audit entry needs the
            // execution id from the response.
            aiAuditor.auditExecutionInput(FEATURE, aiSkillId, response.getExecutionId(), input);
            return response;
        } catch (final Exception e) {
            final Rs2FrameworkReaction.Type reactionType = failureHandler.handleException(e).getReactionType();
            if (Rs2FrameworkReaction.Type.FatalError.equals(reactionType)) {
                aiAuditor.auditExecution(FEATURE, aiSkillId, input, e.getLocalizedMessage());
            }
            throw e;
        }
    }

    /**
     * Registers an extraction job for the first file's document, passing a vendor preference and
     * the page count metric name. It then adds an ExtractionId input holding the job id to
     * requestParams itself and returns that same object. Element 0 is read without a size check,
     * relying on interceptExecution having verified that the list holds exactly one entry.
     */
    RemoteExecuteAsyncRequestParameters updateRequestParams(
            final RemoteExecuteAsyncRequestParameters requestParams,
            final List<RemoteFileInformation> remoteFileInformationList)
            throws ApiException {

        final Map<String, String> additionalConfig = new HashMap<>();
        additionalConfig.put("preferredVendor", "TALSATRA");
        additionalConfig.put(KEY_METRIC_AI_SKILL_EXECUTION_PAGE_COUNT, getPageCountMetricName(requestParams));
        final long documentId = remoteFileInformationList.get(0).getDocumentId();
        long docExtractionId;
        try {
            docExtractionId = documentUnderstandingService.addJob(documentId, additionalConfig);
        } catch (final DocExtractionException ex) {
            throw new ApiException(500, ex.getMessage());
        }
        final RemoteActivityClassParameter docExtractionIdParam = new RemoteActivityClassParameter();
        docExtractionIdParam.setName(EXTRACTION_ID_INPUT_PARAM_NAME);
        // The long job id is wrapped as a TypedValue of type TalsatraTypeLong.INTEGER.
        docExtractionIdParam.setValue(
                new TypedValue(TalsatraTypeLong.INTEGER, docExtractionId));
        requestParams.addInputsItem(docExtractionIdParam);
        return requestParams;
    }

    // Requests carrying a confidence threshold input are reported under the custom entity extraction metric.
    String getPageCountMetricName(final RemoteExecuteAsyncRequestParameters requestParameters) {
        // The name match is exact and case-sensitive, unlike the AiSkill match. For inputs named
        // AiSkill and ConfidenceThreshold, the result is the CUSTOM_ENTITY_EXTRACTION metric. For
        // AiSkill alone, or with confidenceThreshold in lower case, it is the legacy metric.
        final boolean hasConfidenceThresholdParam = requestParameters.getInputs()
                .stream()
                // Inputs may contain null entries or entries without a name.
                .filter(param -> param != null && param.getName() != null)
                .anyMatch(param -> param.getName().equals(CONFIDENCE_THRESHOLD_INPUT_PARAM_NAME));

        return hasConfidenceThresholdParam
                ? METRIC_CEE_AI_SKILL_EXECUTION_PAGE_COUNT
                : METRIC_LEGACY_AI_SKILL_EXECUTION_PAGE_COUNT;
    }

    /**
     * Prints every non-null input except the AiSkill one for audit records; inputs with a null
     * name pass the filter, because equalsIgnoreCase(null) returns false.
     */
    private String getInput(final RemoteExecuteAsyncRequestParameters requestParams) {
        final List<RemoteActivityClassParameter> auditedInputs = requestParams.getInputs()
                .stream()
                .filter(input -> input != null && !AI_SKILL_INPUT_PARAM_NAME.equalsIgnoreCase(input.getName()))
                .toList();

        return typedValuePrinter.printInputs(auditedInputs);
    }

    /**
     * Returns the string form of the first AiSkill input's value. It returns null when there is no
     * such input or when its value or inner value is null, because each Optional.map step yields
     * empty on null.
     */
    private static String getAiSkillId(final RemoteExecuteAsyncRequestParameters requestParams) {
        return requestParams.getInputs()
                .stream()
                .filter(input -> input != null && AI_SKILL_INPUT_PARAM_NAME.equalsIgnoreCase(input.getName()))
                .findFirst()
                .map(RemoteActivityClassParameter::getValue)
                .map(TypedValue::getValue)
                .map(Objects::toString)
                .orElse(null);
    }
}
