/*
 * Produces the result map for non-entity extraction by adding the skill id and type info to the
 * legacy mapping results, which it passes through unchanged.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;

import java.util.Map;

public class LegacyMappingResultsPopulator extends MappingResultsPopulator {

    @Override
    public Map<String, Object> getMappings(final Map<String, Object> legacyMappingResults,
                                           final AiSkillDocExtractionData extractionData,
                                           final Value<ImmutableDictionary> typeInfo) {
        final Map<String, Object> mappings = getCommonEntries(extractionData, typeInfo);
        // Legacy entries go in last, so they overwrite the common entries on a key collision; the
        // custom entity populator uses the opposite precedence.
        mappings.putAll(legacyMappingResults);
        return mappings;
    }
}
