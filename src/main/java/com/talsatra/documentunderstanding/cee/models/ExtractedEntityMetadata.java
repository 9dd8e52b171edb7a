/*
 * Holds the value, confidence and annotation for one extracted entity. The constructor with
 * arguments is package-private, so only code in this package can create filled instances.
 * Confidence is a boxed Double and may be null.
 */
package com.talsatra.documentunderstanding.cee.models;

public class ExtractedEntityMetadata {

    private String value;
    private Double confidence;
    private Annotation annotation;

    private ExtractedEntityMetadata() {
    }

    ExtractedEntityMetadata(String value, Double confidence, Annotation annotation) {
        this.value = value;
        this.confidence = confidence;
        this.annotation = annotation;
    }

    public String getValue() {
        return value;
    }

    public Double getConfidence() {
        return confidence;
    }

    public Annotation getAnnotation() {
        return annotation;
    }
}
