/*
 * Produces the two output variables returned by a completed extraction: one carries the execution
 * ID as a string, the other carries the populated extraction result wrapped as a variant map. Both
 * pollers in this package build one with their DocumentUnderstandingService and call
 * getCommonReturnVariables when the OCR job is COMPLETE.
 */
package com.talsatra.documentunderstanding.interceptor.polling;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.util.TypedValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the common return variables. That includes the DocExtractionId and the ExtractedData variable.
 * DocExtractionId - The extraction ID of the extraction record in the database
 * ExtractedData - The extracted data in mapped in a user friendly fashion
 */
public class CommonReturnVariablesBuilder {

    private static final String OUTPUT_NAME_EXTRACTION_ID = "DocExtractionId";
    private static final String OUTPUT_NAME_EXTRACTED_DATA = "ExtractedData";
    /**
     * Fixed threshold handed to getPopulatedValue, so every build here uses 0 and callers cannot
     * change it.
     */
    private static final double DEFAULT_CONFIDENCE_THRESHOLD = 0;
    private final DocumentUnderstandingService documentUnderstandingService;

    public CommonReturnVariablesBuilder(DocumentUnderstandingService documentUnderstandingService) {
        this.documentUnderstandingService = documentUnderstandingService;
    }

    /**
     * The execution ID is reused as the DocExtractionId value. The list order is DocExtractionId
     * then ExtractedData, and the list is a new ArrayList that callers may append to, as the
     * custom-entity poller does with its confidence scores.
     */
    public List<RemoteSafeActivityReturnVariable> getCommonReturnVariables(String executionId, boolean isStructuredDoc) throws DocExtractionException {
        List<RemoteSafeActivityReturnVariable> returnVariables = new ArrayList<>();
        RemoteSafeActivityReturnVariable extractionIdReturnVariable = new RemoteSafeActivityReturnVariable()
                .name(OUTPUT_NAME_EXTRACTION_ID)
                .value(TypedValues.tvString(executionId));
        ImmutableDictionary extractedDataMapStorage = buildExtractedDataMap(executionId, isStructuredDoc);
        // The dictionary is wrapped twice, first as a MAP typed value built from its storage form
        // and then inside a VARIANT, so the output variable carries a variant whose payload is the
        // map.
        TypedValue extractedDataMapStorageTypedValue = new TypedValue(TalsatraTypeLong.MAP, extractedDataMapStorage.toTypedValueStorage());
        TypedValue extractedDataMapVariant = new TypedValue(TalsatraTypeLong.VARIANT, extractedDataMapStorageTypedValue);
        RemoteSafeActivityReturnVariable extractedDataReturnVariable = new RemoteSafeActivityReturnVariable()
            .name(OUTPUT_NAME_EXTRACTED_DATA)
            .value(extractedDataMapVariant);
        returnVariables.add(extractionIdReturnVariable);
        returnVariables.add(extractedDataReturnVariable);
        return returnVariables;
    }

    /**
     * Any DocExtractionException from the service propagates unchanged to the poller that called
     * getCommonReturnVariables.
     */
    private ImmutableDictionary buildExtractedDataMap(String executionId, boolean isStructuredDoc) throws DocExtractionException {
        Value<ImmutableDictionary> extractionAsAMap = documentUnderstandingService
            .getPopulatedValue(executionId, DEFAULT_CONFIDENCE_THRESHOLD, isStructuredDoc);
        return extractionAsAMap.getValue();
    }
}
