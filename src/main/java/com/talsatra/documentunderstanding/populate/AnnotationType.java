/*
 * Kinds of extracted annotation, each with a type string from getType, e.g. TOKEN gives
 * selectionTool.
 */
package com.talsatra.documentunderstanding.populate;

public enum AnnotationType {
    KVP("keyValue"),
    CELL("cell"),
    TABLE("table"),
    TOKEN("selectionTool"),
    CHECKBOX("checkbox");

    private final String type;

    AnnotationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
