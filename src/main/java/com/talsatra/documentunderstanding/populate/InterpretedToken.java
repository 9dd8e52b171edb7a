/*
 * Holds one recognized token: its text, a confidence and its outline points. OcrResult turns each
 * token into TokenData tagged with its page and its index, and returns these for snippet
 * predictions.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public final class InterpretedToken {
    private final String tokenText;
    private final double confidence;
    private final List<InterpretedPoint> annotation;

    public String getTokenText() {
        return tokenText;
    }

    public List<InterpretedPoint> getAnnotation() {
        return annotation;
    }

    public double getConfidence() {
        return confidence;
    }

    public InterpretedToken(String tokenText, double confidence, List<InterpretedPoint> annotation) {
        this.tokenText = tokenText;
        this.confidence = confidence;
        this.annotation = annotation;
    }
}
