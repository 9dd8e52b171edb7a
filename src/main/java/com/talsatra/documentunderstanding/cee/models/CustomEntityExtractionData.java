/*
 * Extraction result for custom entity extraction. It holds a string-to-string entity map and a
 * per-page list of raw entities. Instances can only be made through the builder, which also sets
 * the root AI skill field inherited from AiSkillDocExtractionData. Merging a value into this data
 * is delegated to one static combiner shared by every instance. The map and list are stored and
 * returned as given, not copied.
 */
package com.talsatra.documentunderstanding.cee.models;

import com.talsatra.documentunderstanding.cee.reconcilecontext.CustomEntityExtractionPopulatedValueCombiner;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionData;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillField;
import com.appiancorp.core.expr.portable.Value;

import java.util.List;
import java.util.Map;

public final class CustomEntityExtractionData extends AiSkillDocExtractionData {

    /**
     * Created here rather than injected, so it is a different object from the Spring bean of the
     * same type.
     */
    private static final CustomEntityExtractionPopulatedValueCombiner CUSTOM_ENTITY_EXTRACTION_POPULATED_VALUE_COMBINER =
            new CustomEntityExtractionPopulatedValueCombiner();

    private final Map<String, String> customEntities;
    private final List<EntitiesWithPage> pagewiseEntities;

    /**
     * Private so the builder is the only way in, which ensures the root AI skill field step in
     * build() is not skipped.
     */
    private CustomEntityExtractionData(Long docExtractionId, String aiSkillId, Map<String, String> customEntities,
            List<EntitiesWithPage> pagewiseEntities) {
        super(docExtractionId, aiSkillId);
        this.customEntities = customEntities;
        this.pagewiseEntities = pagewiseEntities;
    }

    public static CustomEntityExtractionDataBuilder builder() {
        return new CustomEntityExtractionDataBuilder();
    }

    @Override
    public Value<?> merge(final Value<?> value) {
        return CUSTOM_ENTITY_EXTRACTION_POPULATED_VALUE_COMBINER.getValue(value, this);
    }

    /**
     * Each setter replaces the earlier value and returns the builder for chaining. Setters may be
     * called in any order, and any field left unset reaches the built object as null.
     */
    public static class CustomEntityExtractionDataBuilder {
        private Long docExtractionId;
        private String aiSkillId;
        private Map<String, String> customEntities;
        private List<EntitiesWithPage> pagewiseEntities;
        private AiSkillField rootAiSkillField;

        public CustomEntityExtractionDataBuilder docExtractionId(Long docExtractionId) {
            this.docExtractionId = docExtractionId;
            return this;
        }

        public CustomEntityExtractionDataBuilder customEntities(Map<String, String> customEntities) {
            this.customEntities = customEntities;
            return this;
        }

        public CustomEntityExtractionDataBuilder aiSkillId(String aiSkillId) {
            this.aiSkillId = aiSkillId;
            return this;
        }

        public CustomEntityExtractionDataBuilder pagewiseEntities(List<EntitiesWithPage> pagewiseEntities) {
            this.pagewiseEntities = pagewiseEntities;
            return this;
        }

        public CustomEntityExtractionDataBuilder rootAiSkillField(AiSkillField rootAiSkillField) {
            this.rootAiSkillField = rootAiSkillField;
            return this;
        }

        /**
         * Each call creates a new instance, but all of them share the same map, list and field
         * references held by the builder.
         */
        public CustomEntityExtractionData build() {
            CustomEntityExtractionData customEntityExtractionData = new CustomEntityExtractionData(
                    docExtractionId,
                    aiSkillId,
                    customEntities,
                    pagewiseEntities
            );
            // The root field is not a constructor argument, so it is applied through the inherited
            // setter after construction.
            customEntityExtractionData.setRootAiSkillField(rootAiSkillField);
            return customEntityExtractionData;
        }
    }

    public Map<String, String> getCustomEntities() {
        return customEntities;
    }

    public List<EntitiesWithPage> getPagewiseEntities() {
        return pagewiseEntities;
    }
}
