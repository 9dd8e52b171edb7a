/*
 * Holds a key-value pair extracted from a page, and returns its value with line breaks turned into
 * spaces. It also supplies the per-key conflict rule that OcrResult uses when it keeps one pair
 * per key.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;

import java.util.Objects;
import java.util.function.BinaryOperator;

public final class KeyValuePairData extends KeyData {

    final String extractedValue;

    public KeyValuePairData(String key, String value, Integer page, Integer indexInPage, double confidence, AnnotationBoundingBox annotationBoundingBox) {
        super(key, page, indexInPage, confidence, AnnotationType.KVP, annotationBoundingBox);
        this.extractedValue = value;
    }

    @Override
    public String getExtractedValue() {
        // \\R matches any line break and takes \\r\\n as one unit, so "a\r\nb" becomes "a b"; a
        // metric is recorded on every call that changed the value.
        final String replaced = extractedValue.replaceAll("\\R", " ");
        if (!replaced.equals(extractedValue)) {
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.replacedNewLinesCount");
        }

        return replaced;
    }

    static KeyValuePairData fromInterpretedDocKeyValuePair(InterpretedDocKeyValuePair pair, Integer pageIndex, Integer indexInPage) {
        // The outline box comes only from the key's annotation, not from the value's.
        return new KeyValuePairData(pair.getKeyText(), pair.getValueText(), pageIndex, indexInPage, pair.getConfidence(), AnnotationBoundingBox.fromInterpretedPoints(pair.getKeyAnnotation()));
    }

    /**
     * Higher confidence wins, and on a tie the longer flattened value wins; otherwise the earlier
     * pair stays, so equal confidence and equal length keep the first pair seen.
     */
    static BinaryOperator<KeyValuePairData> keyConflictResolver = (old, fresh) ->
            (fresh.getConfidence() > old.getConfidence() || (fresh.getConfidence() == old.getConfidence() && fresh.getExtractedValue().length() > old.getExtractedValue().length())) ? fresh : old;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        KeyValuePairData that = (KeyValuePairData) o;
        // Compares the stored value, not the flattened one, so two values that differ only in how
        // their line breaks are written are unequal.
        return Objects.equals(extractedValue, that.extractedValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), extractedValue);
    }
}
