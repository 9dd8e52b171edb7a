/*
 * String keys and skill type values for remote IX AI skill data, held as static constants in a
 * class that cannot be instantiated.
 */
package com.talsatra.documentunderstanding.interceptor.ix;

public final class RemoteIxConstants {
    public static final String AI_SKILL_TYPE_KEY = "ai_skill_type";
    public static final String AI_SKILL_ID_KEY = "id";
    public static final String AI_SKILL_MODELS_KEY = "models";
    public static final String AI_SKILL_DATA_STRUCTURES_KEY = "document_structures";
    public static final String AI_SKILL_LEARNED_MAPPINGS_KEY = "learned_mappings";

    /**
     * Skill type values, kept apart from the key names above.
     */
    public static final String AI_SKILL_EXTRACTION_TYPE = "extraction";
    public static final String AI_SKILL_CLASSIFICATION_TYPE = "classification";


    private RemoteIxConstants() {}
}
