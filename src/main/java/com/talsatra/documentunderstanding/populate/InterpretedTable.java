/*
 * Holds a recognized table: its rows, a confidence, and an outline given as a list of points.
 * OcrResult keeps a table only when its confidence is strictly above the minimum.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public class InterpretedTable {

    private final List<InterpretedRow> rows;
    private final double confidence;
    private final List<InterpretedPoint> annotation;

    public InterpretedTable(List<InterpretedRow> rows, double confidence, List<InterpretedPoint> annotation) {
        this.rows = rows;
        this.confidence = confidence;
        this.annotation = annotation;
    }

    public List<InterpretedRow> getRows() {
        return rows;
    }

    public double getConfidence() {
        return confidence;
    }

    public List<InterpretedPoint> getAnnotation() {
        return annotation;
    }
}
