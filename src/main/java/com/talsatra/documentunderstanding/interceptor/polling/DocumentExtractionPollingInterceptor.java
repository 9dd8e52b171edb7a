/*
 * Wraps each remote poll for document extraction. It refuses to run when AI skill services are
 * unsupported, fetches the remote response through the supplied function, and hands non-failed
 * responses to the poller chosen by the factory. The auditor receives remote failures, responses
 * that leave the poller in a non-PENDING status, extraction exceptions, and exceptions the failure
 * handler classes as fatal. Responses still PENDING pass through unaudited.
 */
package com.talsatra.documentunderstanding.interceptor.polling;

import com.talsatra.aiservices.audit.AiAuditor;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.appiancorp.object.remote.aiskill.AiSkillServicesSupportChecker;
import com.appiancorp.object.remote.aiskill.decorator.TypedValuePrinter;
import com.appiancorp.object.remote.interceptor.RemotePollingInterceptor;
import com.appiancorp.process.engine.async.remote.RemoteServiceFailureHandler;
import com.appiancorp.process.engine.async.remote.Rs2FrameworkReaction;
import com.appiancorp.process.engine.async.remote.exception.InterceptorException;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.suiteapi.common.exceptions.TalsatraErrorCodeFormatter;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

import java.util.function.Function;

import org.apache.log4j.Logger;

public class DocumentExtractionPollingInterceptor implements RemotePollingInterceptor {

    private static final Logger LOG = Logger.getLogger(DocumentExtractionPollingInterceptor.class);
    private static final AiAuditor.Feature FEATURE = AiAuditor.Feature.AI_SKILL_DOCUMENT_EXTRACTION;
    private static final ErrorCode ERROR_UNSUPPORTED = ErrorCode.DOC_EXTRACT_ERROR_AI_SKILL_TURNED_OFF;
    private final AiSkillServicesSupportChecker aiSkillServicesSupportChecker;
    private final DocumentExtractionPollerFactory documentExtractionPollerFactory;
    private final AiAuditor aiAuditor;
    private final TypedValuePrinter typedValuePrinter;
    private final RemoteServiceFailureHandler failureHandler;
    private final TalsatraErrorCodeFormatter errorCodeFormatter;

    public DocumentExtractionPollingInterceptor(AiSkillServicesSupportChecker aiSkillServicesSupportChecker,
            DocumentExtractionPollerFactory documentExtractionPollerFactory,
            AiAuditor aiAuditor,
            TypedValuePrinter typedValuePrinter,
            RemoteServiceFailureHandler failureHandler,
            TalsatraErrorCodeFormatter errorCodeFormatter) {
        this.aiSkillServicesSupportChecker = aiSkillServicesSupportChecker;
        this.documentExtractionPollerFactory = documentExtractionPollerFactory;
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
    public RemoteGetAsyncExecutionResultsResponse interceptPoll(Function<String, RemoteGetAsyncExecutionResultsResponse> function, String executionId) {
        // This check runs before the try block, so its InterceptorException is thrown directly and
        // never reaches the failure handler. The audit records the unsupported-error message.
        if (!aiSkillServicesSupportChecker.areAiSkillServicesSupported()) {
            aiAuditor.auditExecutionOutput(FEATURE, null, executionId, ERROR_UNSUPPORTED.getMessage(errorCodeFormatter));
            throw new InterceptorException(ERROR_UNSUPPORTED);
        }

        try {
            RemoteGetAsyncExecutionResultsResponse response = function.apply(executionId);
            // A remote FAILED response is audited with its printed results and returned as is,
            // without consulting any poller.
            if (response.getStatus() == RemoteGetAsyncExecutionResultsResponse.StatusEnum.FAILED) {
                String output = typedValuePrinter.printOutputs(response.getResults());
                aiAuditor.auditExecutionOutput(FEATURE, null, executionId, output);
                return response;
            }

            return interceptResponse(response, executionId);
        } catch (Exception e) {
            // Every exception goes to the failure handler for classification, but only those it
            // reacts to as FatalError are audited. All of them are rethrown unchanged.
            if (Rs2FrameworkReaction.Type.FatalError.equals(failureHandler.handleException(e).getReactionType())) {
                aiAuditor.auditExecutionOutput(FEATURE, null, executionId, e.getLocalizedMessage());
            }
            throw e;
        }
    }

    private RemoteGetAsyncExecutionResultsResponse interceptResponse(RemoteGetAsyncExecutionResultsResponse response, String executionId) {

        try {
            // The factory picks the poller from the raw response, and that poller may set the
            // status to DONE, FAILED or PENDING.
            RemoteGetAsyncExecutionResultsResponse interceptedResponse = documentExtractionPollerFactory.get(response).getOcrStatusAndHandleResult(response, executionId);
            // Responses left PENDING are not audited, so in-progress polls create no audit
            // entries.
            if (interceptedResponse.getStatus() != RemoteGetAsyncExecutionResultsResponse.StatusEnum.PENDING) {
                String output = typedValuePrinter.printOutputs(interceptedResponse.getResults());
                aiAuditor.auditExecutionOutput(FEATURE, null, executionId, output);
            }
            return interceptedResponse;
        } catch (DocExtractionException e) {
            // Extraction errors are audited and logged, then turned into a FAILED response
            // carrying the exception message instead of being rethrown, so the outer catch never
            // sees them.
            aiAuditor.auditExecutionOutput(FEATURE, null, executionId, e.getLocalizedMessage());
            LOG.error(e.getMessage(), e);
            return response.status(RemoteGetAsyncExecutionResultsResponse.StatusEnum.FAILED).errorMessage(e.getMessage());
        }

    }
}
