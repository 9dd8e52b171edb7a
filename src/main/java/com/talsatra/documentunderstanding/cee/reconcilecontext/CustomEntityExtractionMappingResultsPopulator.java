/*
 * Builds the reconcile-context result map for custom entity extraction by layering its own data
 * over the legacy mapping results. Common entries and the vendor name are added first. Three
 * collaborators then rebuild the three payload entries: the converter turns page-wise entities
 * into per-field key data, which feeds both the mappings combiner and the OCR JSON combiner. The
 * populated-value combiner swaps the legacy string fields for entity values. Every rebuilt entry
 * overwrites the legacy entry under the same key.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentunderstanding.persistence.Vendor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CustomEntityExtractionMappingResultsPopulator extends MappingResultsPopulator {

    private final CustomEntityExtractionResultsToKeyDataConverter customEntityExtractionResultsToKeyDataConverter;

    private final CustomEntityExtractionPopulatedValueCombiner customEntityExtractionPopulatedValueCombiner;

    private final InterpretedKeyValuePairsCombiner interpretedKeyValuePairsCombiner;

    private final FieldNamesToKeyDataCombiner fieldNamesToKeyDataCombiner;

    public CustomEntityExtractionMappingResultsPopulator(final CustomEntityExtractionResultsToKeyDataConverter customEntityExtractionResultsToKeyDataConverter,
                                                         final FieldNamesToKeyDataCombiner fieldNamesToKeyDataCombiner,
                                                         final CustomEntityExtractionPopulatedValueCombiner customEntityExtractionPopulatedValueCombiner,
                                                         final InterpretedKeyValuePairsCombiner interpretedKeyValuePairsCombiner) {
        this.customEntityExtractionResultsToKeyDataConverter = customEntityExtractionResultsToKeyDataConverter;
        this.customEntityExtractionPopulatedValueCombiner = customEntityExtractionPopulatedValueCombiner;
        this.interpretedKeyValuePairsCombiner = interpretedKeyValuePairsCombiner;
        this.fieldNamesToKeyDataCombiner = fieldNamesToKeyDataCombiner;
    }

    @Override
    public Map<String, Object> getMappings(final Map<String, Object> legacyMappingResults,
                                           final AiSkillDocExtractionData extractionData,
                                           final Value<ImmutableDictionary> typeInfo) {
        // The order of puts sets precedence: legacy entries go in first, so common entries, the
        // vendor name and the three rebuilt entries below all overwrite legacy values under the
        // same keys.
        final Map<String, Object> combinedMap = new HashMap<>();
        combinedMap.putAll(legacyMappingResults);
        combinedMap.putAll(getCommonEntries(extractionData, typeInfo));
        combinedMap.put(RESULT_KEY_VENDOR, Vendor.CUSTOM_ENTITY_EXTRACTION.getVendorName());
        // The cast needs the input to be custom entity extraction data, which
        // MappingResultsFactory checks before it routes here; any other type throws
        // ClassCastException.
        final CustomEntityExtractionData customEntityExtractionData = (CustomEntityExtractionData) extractionData;

        // Computed once and used twice: it is merged with legacy table and checkbox data for the
        // mappings, and it is passed unmerged to the OCR JSON combiner below.
        final Map<String, Collection<KeyData>> customEntityExtractionFieldNamesToKeyData = customEntityExtractionResultsToKeyDataConverter.getFieldNamesToKeyData(customEntityExtractionData.getPagewiseEntities());
        // Left as Object because the combiner checks the type itself and falls back to the entity
        // map alone when this is not a Map (including when it is absent).
        final Object legacyFieldNamesToKeyData = legacyMappingResults.get(RESULT_KEY_MAPPINGS);
        final Map<String, Collection<KeyData>> combinedFieldNamesToKeyData = fieldNamesToKeyDataCombiner.getCombinedFieldNamesToKeyData(legacyFieldNamesToKeyData, customEntityExtractionFieldNamesToKeyData);
        combinedMap.put(RESULT_KEY_MAPPINGS, combinedFieldNamesToKeyData);

        // The legacy populated value must be present, because the combiner reads its type straight
        // away; a missing entry gives null and fails there.
        final Value populatedCdt = customEntityExtractionPopulatedValueCombiner.getValue((Value) legacyMappingResults.get(RESULT_KEY_POPULATED_CDT), customEntityExtractionData);
        combinedMap.put(RESULT_KEY_POPULATED_CDT, populatedCdt);

        // The legacy annotations must be a valid OCR result JSON string. The key data passed here
        // holds only custom entities, so the rebuilt JSON's key-value data leaves out the legacy
        // table and checkbox entries.
        final String externalResultsJson = interpretedKeyValuePairsCombiner.getCombinedOcrResultJson((String) legacyMappingResults.get(RESULT_KEY_ANNOTATIONS), customEntityExtractionData, customEntityExtractionFieldNamesToKeyData);
        combinedMap.put(RESULT_KEY_ANNOTATIONS, externalResultsJson);
        return combinedMap;
    }
}
