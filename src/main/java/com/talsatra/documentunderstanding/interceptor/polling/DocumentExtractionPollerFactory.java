/*
 * Chooses which of the two injected poller instances handles a response, based on a boolean return
 * variable in the remote response. The same two instances are returned on every call, so they are
 * shared across polls.
 */
package com.talsatra.documentunderstanding.interceptor.polling;

import com.talsatra.documentunderstanding.client.aiskill.ReturnVariablesExtractor;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.type.util.TypedValues;

import java.util.Optional;

public class DocumentExtractionPollerFactory {
    private static final String IS_CUSTOM_ENTITY_EXTRACTION_VAR_NAME = "IsCustomEntityExtraction";
    private final CustomEntityExtractionPoller customEntityExtractionPoller;
    private final LegacyDocumentExtractionPoller legacyDocumentExtractionPoller;

    public DocumentExtractionPollerFactory(CustomEntityExtractionPoller customEntityExtractionPoller, LegacyDocumentExtractionPoller legacyDocumentExtractionPoller) {
        this.customEntityExtractionPoller = customEntityExtractionPoller;
        this.legacyDocumentExtractionPoller = legacyDocumentExtractionPoller;
    }

    public DocumentExtractionPoller get(RemoteGetAsyncExecutionResultsResponse response) {
        return isCee(response) ? customEntityExtractionPoller : legacyDocumentExtractionPoller;
    }

    public static boolean isCee(RemoteGetAsyncExecutionResultsResponse response) {
        Optional<RemoteSafeActivityReturnVariable> isCustomEntityExtractionReturnVariable = new ReturnVariablesExtractor().extract(response, IS_CUSTOM_ENTITY_EXTRACTION_VAR_NAME);
        // Only a present variable whose value equals a true boolean typed value selects custom
        // entity extraction. A missing variable, a false value or any other value falls back to
        // the legacy poller.
        return isCustomEntityExtractionReturnVariable.isPresent() && TypedValues.tvBoolean(true).equals(isCustomEntityExtractionReturnVariable.get().getValue());
    }
}
