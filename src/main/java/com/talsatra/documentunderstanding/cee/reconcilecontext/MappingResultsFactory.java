/*
 * Chooses the populator by the runtime type of the extraction data and returns its map. Custom
 * entity extraction data goes to the entity populator, and every other type goes to the legacy
 * one.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;

import java.util.Map;

public class MappingResultsFactory {

    private final CustomEntityExtractionMappingResultsPopulator customEntityExtractionMappingResultsPopulator;

    private final LegacyMappingResultsPopulator legacyMappingResultsPopulator;

    public MappingResultsFactory(final CustomEntityExtractionMappingResultsPopulator customEntityExtractionMappingResultsPopulator,
                                    final LegacyMappingResultsPopulator legacyMappingResultsPopulator) {
        this.customEntityExtractionMappingResultsPopulator = customEntityExtractionMappingResultsPopulator;
        this.legacyMappingResultsPopulator = legacyMappingResultsPopulator;
    }

    public Map<String, Object> get(final Map<String, Object> legacyMappingResults,
                                    final AiSkillDocExtractionData extractionData,
                                    final Value<ImmutableDictionary> typeInfo) {
        // This check is what makes the entity populator's cast to custom entity extraction data
        // hold. A null extraction data fails the check and goes to the legacy path.
        if (extractionData instanceof CustomEntityExtractionData) {
            return customEntityExtractionMappingResultsPopulator.getMappings(legacyMappingResults, extractionData, typeInfo);
        } else {
            return legacyMappingResultsPopulator.getMappings(legacyMappingResults, extractionData, typeInfo);
        }
    }
}
