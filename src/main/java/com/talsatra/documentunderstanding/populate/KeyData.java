/*
 * Base class for an extracted item: a key, the page and position it came from, a confidence, a
 * type label and an outline box. Each subclass supplies getExtractedValue, and the converters
 * filter instances through meetsConfidence.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;

import java.util.Objects;

public abstract class KeyData {
    /**
     * These fields are package-private so that subclasses in this package, such as TableData, can
     * copy them into a new instance.
     */
    final String key;
    final Integer page;
    final Integer indexInPage;
    final double confidence;
    final String keyType;
    final AnnotationBoundingBox annotationBoundingBox;

    protected KeyData(String key, Integer page, Integer indexInPage, double confidence, AnnotationType keyType, AnnotationBoundingBox annotationBoundingBox) {
        this.key = key;
        this.page = page;
        this.indexInPage = indexInPage;
        this.confidence = confidence;
        // Keeps only the string form of the type; a null keyType throws NullPointerException here.
        this.keyType = keyType.getType();
        this.annotationBoundingBox = annotationBoundingBox;
    }

    public String getKey() {
        return key;
    }

    public abstract Object getExtractedValue();

    public Integer getPage() {
        return page;
    }

    public Integer getIndexInPage() {
        return indexInPage;
    }

    public double getConfidence() {
        return confidence;
    }

    public AnnotationBoundingBox getAnnotationBoundingBox() {
        return annotationBoundingBox;
    }

    /**
     * Needs both a confidence at least the minimum and a non-null key: an item at 0.5 passes a 0.5
     * minimum, but an item with no key never passes.
     */
    public boolean meetsConfidence(double minimumConfidence) {
        return confidence >= minimumConfidence && key != null;
    }

    public String getKeyType() {
        return keyType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs the exact same class, so instances of different subclasses never compare
        // equal; Double.compare treats NaN as equal to itself.
        if (o == null || getClass() != o.getClass()) return false;
        KeyData keyData = (KeyData) o;
        return Double.compare(keyData.confidence, confidence) == 0 &&
                Objects.equals(key, keyData.key) &&
                Objects.equals(page, keyData.page) &&
                Objects.equals(indexInPage, keyData.indexInPage) &&
                Objects.equals(keyType, keyData.keyType) &&
                Objects.equals(annotationBoundingBox, keyData.annotationBoundingBox);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, page, indexInPage, confidence, keyType, annotationBoundingBox);
    }

}
