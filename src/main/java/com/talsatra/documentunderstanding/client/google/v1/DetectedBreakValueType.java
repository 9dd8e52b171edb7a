/*
 * Lists the detected break types, each carrying a string read back through getValueType.
 */
package com.talsatra.documentunderstanding.client.google.v1;

/**
 * Enumeration of expected values for detect break fieldValueType
 */
public enum DetectedBreakValueType {
    TYPE_UNSPECIFIED("TYPE_UNSPECIFIED"),
    SPACE("SPACE"),
    WIDE_SPACE("WIDE_SPACE"),
    HYPHEN("HYPHEN");

    private String valueType;

    /**
     * Constructor
     *
     * @param valueType value of google API response object detectedBreakType
     */
    DetectedBreakValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * Gets the value of fieldValueType
     *
     * @return the fieldValueType
     */
    public String getValueType() {
        // The string matches the constant's own name for every constant, so this returns the same
        // text as name().
        return valueType;
    }

}
