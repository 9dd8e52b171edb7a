/*
 * Holds one recognized line of text with its confidence and the points outlining it, all set in
 * the constructor and exposed only through getters.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public final class InterpretedLine {
    private final String lineText;
    private final double confidence;
    private final List<InterpretedPoint> annotation;

    public String getLineText() {
        return lineText;
    }

    public List<InterpretedPoint> getAnnotation() {
        return annotation;
    }

    public double getConfidence() {
        return confidence;
    }

    public InterpretedLine(
            String lineText,
            double confidence,
            List<InterpretedPoint> annotation
    ) {
        this.lineText = lineText;
        this.confidence = confidence;
        this.annotation = annotation;
    }
}
