/*
 * Lists the two checkbox field value strings and lets callers test whether a raw string is one of
 * them.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import java.util.Arrays;

/**
 * Enumeration of expected values for fieldValueType
 */
public enum CheckboxValueType {
    UNFILLED_CHECKBOX("unfilled_checkbox"),
    FILLED_CHECKBOX("filled_checkbox");

    private String valueType;

    /**
     * Constructor
     *
     * @param valueType value of google API response object fieldValueType
     */
    CheckboxValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * Gets the value of fieldValueType
     *
     * @return the valueType
     */
    public String getValueType() {
        return valueType;
    }

    /**
     * Validation check that the string valueTypeKey is a valid CheckboxValueType type.
     *
     * @param valueTypeKey the string key to check
     * @return true if valid
     */
    public static boolean isValidCheckboxValueType(String valueTypeKey) {
        // Matches against each constant's lowercase string rather than its enum name, so
        // "filled_checkbox" is valid but "FILLED_CHECKBOX" is not. A null key equals nothing and
        // returns false.
        return Arrays.stream(CheckboxValueType.values())
                .map(value -> value.getValueType())
                .anyMatch(key -> key.equals(valueTypeKey));
    }
}
