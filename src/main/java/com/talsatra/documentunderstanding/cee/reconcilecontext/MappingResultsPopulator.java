/*
 * Base for building the reconcile-context result map. It defines the shared result key names and
 * the common entries every subclass adds. Subclasses implement the mapping step and call
 * getCommonEntries to start or extend their maps.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionException;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public abstract class MappingResultsPopulator {

    /**
     * These key names are shared by both subclasses to read legacy entries and write results. The
     * annotations key holds OCR result JSON, and the mappings key maps field names to key data
     * collections.
     */
    static String RESULT_KEY_POPULATED_CDT = "populatedCDT";

    static String RESULT_KEY_ANNOTATIONS = "externalResults";

    static String RESULT_KEY_CONTENT_ID = "contentId";

    static String RESULT_KEY_JOB_ID = "ocrJobId";

    static String RESULT_KEY_MAPPINGS = "mappings";

    static String RESULT_KEY_VENDOR = "vendor";

    static String RESULT_KEY_TYPE_INFO = "typeInfo";

    static String RESULT_KEY_AI_SKILL_ID = "aiSkillUuid";

    /**
     * Receives the legacy results already keyed by the names above and returns the map to store;
     * subclasses decide which side wins on key collisions.
     */
    public abstract Map<String, Object> getMappings(final Map<String, Object> legacyMappingResults,
                                                    final AiSkillDocExtractionData extractionData,
                                                    final Value<ImmutableDictionary> typeInfo)
            throws AiSkillDocExtractionException;

    /**
     * Returns a new mutable HashMap on every call, so callers may add to it or put it into another
     * map. The type info is stored as given.
     */
    public Map<String, Object> getCommonEntries(final AiSkillDocExtractionData extractionData,
                                                final Value<ImmutableDictionary> typeInfo) {
        final Map<String, Object> commonEntries = new HashMap<>();
        commonEntries.put(MappingResultsPopulator.RESULT_KEY_AI_SKILL_ID, extractionData.getAiSkillId());
        commonEntries.put(MappingResultsPopulator.RESULT_KEY_TYPE_INFO, typeInfo);
        return commonEntries;
    }
}
