/*
 * Extraction data for the legacy path. It carries a structured-document flag, and its merge leaves
 * the given value unchanged, unlike the custom entity extraction data.
 */
package com.talsatra.documentunderstanding.cee.models;

import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.LegacyDocExtractionDataSummary;
import com.appiancorp.core.expr.portable.Value;

public class LegacyExtractionData extends AiSkillDocExtractionData {

    private boolean isStructuredDoc;

    /**
     * Leaves the inherited ids unset and the flag false until setStructuredDoc is called.
     */
    public LegacyExtractionData() {
    }

    /**
     * Copies the extraction id, AI skill id and structured flag from the summary, which must not
     * be null.
     */
    public LegacyExtractionData(LegacyDocExtractionDataSummary legacyDocExtractionDataSummary) {
        super(legacyDocExtractionDataSummary.getExtractionId(), legacyDocExtractionDataSummary.getAiSkillId());
        isStructuredDoc = legacyDocExtractionDataSummary.isStructuredDoc();
    }

    public boolean isStructuredDoc() {
        return isStructuredDoc;
    }

    public void setStructuredDoc(boolean structuredDoc) {
        isStructuredDoc = structuredDoc;
    }

    @Override
    public Value<?> merge(final Value<?> value) {
        // the value is passed through as is
        return value;
    }
}
