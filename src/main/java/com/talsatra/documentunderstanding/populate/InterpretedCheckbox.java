/*
 * Holds one checkbox as interpreted from a document: its label text, whether it is checked, a
 * confidence, and two point lists, one outlining the label and one outlining the box.
 * CheckboxData.fromInterpretedCheckbox reads all of these except the label outline.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public class InterpretedCheckbox {

    private final String checkboxLabel;
    private final boolean checkboxValue;
    private final double confidence;
    private final List<InterpretedPoint> labelAnnotation;
    /**
     * Supplies the bounding box of the resulting CheckboxData.
     */
    private final List<InterpretedPoint> checkboxAnnotation;

    public InterpretedCheckbox(
            String checkboxLabel,
            boolean checkboxValue,
            double confidence,
            List<InterpretedPoint> labelAnnotation,
            List<InterpretedPoint> checkboxAnnotation
    ) {
        this.checkboxLabel = checkboxLabel;
        this.checkboxValue = checkboxValue;
        this.confidence = confidence;
        this.labelAnnotation = labelAnnotation;
        this.checkboxAnnotation = checkboxAnnotation;
    }

    public String getCheckboxLabel() {
        return checkboxLabel;
    }

    public boolean getCheckboxValue() {
        return checkboxValue;
    }

    public double getConfidence() {
        return confidence;
    }

    public List<InterpretedPoint> getLabelAnnotation() {
        return labelAnnotation;
    }

    public List<InterpretedPoint> getCheckboxAnnotation() {
        return checkboxAnnotation;
    }

}
