/*
 * Carries one table cell as interpreted from a document: its row and column position, how many
 * rows and columns it spans, its text, and the points outlining it. Values are set once in the
 * constructor. The annotation list is stored as passed, so later changes by the caller stay
 * visible.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public class InterpretedCell {

    private final int rowIndex;
    private final int columnIndex;
    private final int rowSpan;
    private final int columnSpan;
    private final String text;
    private final List<InterpretedPoint> annotation;

    /**
     * The docRowIndex and docColumnIndex arguments are what getRowIndex and getColumnIndex return.
     */
    public InterpretedCell(
            int docRowIndex,
            int docColumnIndex,
            int rowSpan,
            int columnSpan,
            String text,
            List<InterpretedPoint> annotation
    ) {
        this.rowIndex = docRowIndex;
        this.columnIndex = docColumnIndex;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
        this.text = text;
        this.annotation = annotation;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public String getText() {
        return text;
    }

    public List<InterpretedPoint> getAnnotation() {
        return annotation;
    }
}
