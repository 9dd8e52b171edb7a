/*
 * Lists how an entry got its value. Each constant carries a camelCase name, which toString
 * returns.
 */
package com.talsatra.documentunderstanding.prediction;

/**
 * The mapping type for an entry and its predictions.
 */
public enum MappingType {
    UNMAPPED("unmapped"),
    MANUALLY_ENTERED("manuallyEntered"),
    AUTO_MAPPED("autoMapped"),
    SELECTED_FROM_DOCUMENT("selectedFromDocument"),
    SELECTED_FROM_SNIPPING_TOOL("selectedFromSnippingTool");

    public static final String MAPPING_TYPE_KEY = "mappingType";

    private final String name;

    MappingType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * Matches constant names such as "AUTO_MAPPED", not the camelCase names, so "autoMapped"
     * yields the default. A null argument throws NullPointerException instead of returning the
     * default.
     */
    public static MappingType getOrDefault(String mappingType, MappingType defaultMappingType) {
        try {
            return valueOf(mappingType);
        } catch (IllegalArgumentException e) {
          return defaultMappingType;
        }
    }

}
