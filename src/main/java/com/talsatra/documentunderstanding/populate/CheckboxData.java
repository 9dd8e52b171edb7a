/*
 * Holds one extracted checkbox: its label as the key, a boolean checked state, page position,
 * confidence and bounding box, always tagged CHECKBOX. Instances are built from an
 * InterpretedCheckbox. keyConflictResolver chooses between two checkboxes that share a key.
 * Equality adds the boolean to the base KeyData comparison.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;

import java.util.Objects;
import java.util.function.BinaryOperator;

public final class CheckboxData extends KeyData {
    final boolean extractedValue;

    public CheckboxData(
            String key,
            boolean extractedValue,
            Integer page,
            Integer indexInPage,
            double confidence,
            AnnotationBoundingBox annotationBoundingBox
    ) {
        super(key, page, indexInPage, confidence, AnnotationType.CHECKBOX, annotationBoundingBox);
        this.extractedValue = extractedValue;
    }

    @Override
    public Boolean getExtractedValue() {
        return extractedValue;
    }

    /**
     * Only the checkbox's own points become the bounding box; the label annotation is not carried
     * over.
     */
    static CheckboxData fromInterpretedCheckbox(InterpretedCheckbox checkbox, Integer pageIndex, Integer indexInPage) {
        return new CheckboxData(
                checkbox.getCheckboxLabel(),
                checkbox.getCheckboxValue(),
                pageIndex,
                indexInPage,
                checkbox.getConfidence(),
                AnnotationBoundingBox.fromInterpretedPoints(checkbox.getCheckboxAnnotation())
        );
    }

    /**
     * Keeps the fresh entry unless its confidence is strictly lower, so ties go to fresh. For
     * example, fresh 0.8 vs old 0.8 returns fresh, while fresh 0.7 vs old 0.9 returns old.
     */
    static BinaryOperator<CheckboxData> keyConflictResolver = (old, fresh) -> {
        if (fresh.getConfidence() >= old.getConfidence() || fresh.getConfidence() == old.getConfidence()) {
            return fresh;
        }
        return old;
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a CheckboxData never equals another KeyData subclass, even
        // when the base fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CheckboxData that = (CheckboxData) o;
        // Two checkboxes equal in all base fields but differing in checked state are not equal.
        return extractedValue == that.extractedValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), extractedValue);
    }
}
