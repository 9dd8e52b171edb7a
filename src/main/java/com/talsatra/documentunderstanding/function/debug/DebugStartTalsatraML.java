/*
 * Runs an Talsatra ML extraction end to end for one document. debugEval loads the document, starts a
 * job through the ML service client, and then downloads that job's results into content. It
 * returns the ids of the resulting documents. Known extraction, attribute, permission and document
 * errors do not fail the call; the exception message is returned as a string instead.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceClient;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.suiteapi.knowledge.Document;

import java.util.List;

public final class DebugStartTalsatraML extends AbstractDebugFunction {

    private static final String[] KEYWORDS = new String[]{"documentId"};
    private static final String FN_NAME = "debugStartTalsatraML";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final TalsatraMlServiceClient serviceClient;
    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    private final DocumentExtractionFeatureToggles featureToggles;

    public DebugStartTalsatraML(TalsatraMlServiceClient serviceClient, DocumentUnderstandingContentServiceAdapter contentServiceAdapter, DocumentExtractionFeatureToggles featureToggles) {
        this.serviceClient = serviceClient;
        this.contentServiceAdapter = contentServiceAdapter;
        this.featureToggles = featureToggles;
    }

    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Id getFnId() {
        return FN_ID;
    }

    /**
     * No exception is declared, so the return type varies: a list of document ids on success, or a
     * string holding the error message on a caught failure.
     */
    public Value debugEval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        nullCheck(value, 1, 1);
        // Exactly one argument, the document, is read.
        Integer documentId = Type.DOCUMENT.castStorage(value[0], context);

        try {
            Document document = contentServiceAdapter.getDocument(documentId.longValue());
            ClientResponse<DocExtractJob> startResult = serviceClient.start(document);
            DocExtractJob job = startResult.getResultObject();

            // The job returned by start is the handle passed to downloadToContent, so these two
            // calls must run in this order.
            ClientResponse<List<Document>> downloadToContentResult = serviceClient.downloadToContent(job, null);

            // Each stored document id is narrowed to int to build the list-of-document value. For
            // example, three result documents give a three-element list.
            return Type.LIST_OF_DOCUMENT.valueOf(downloadToContentResult.getResultObject().stream().map(doc -> doc.getId().intValue()).toArray(Integer[]::new));
        } catch (DocExtractionGenericException | InvalidDocumentAttributesException | PermissionsException | InvalidTalsatraDocumentException e) {
            // Only the four caught exception types become a string result; any other exception
            // escapes the call.
            return Type.STRING.valueOf(e.getMessage());
        }
    }

    /**
     * Gated by the debug-function toggle, like the other debug functions.
     */
    protected boolean getFeatureToggleValue() {
        return featureToggles.isDebugFunctionEnabled();
    }
}
