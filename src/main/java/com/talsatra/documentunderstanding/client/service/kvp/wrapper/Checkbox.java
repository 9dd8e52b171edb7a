/*
 * A detected checkbox with its label text, its checked state, one polygon for the label and
 * another for the box, and a confidence score.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpElement;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

public class Checkbox implements MlKvpElement {
  private final String label;
  private final Boolean value;
  private final BoundingPoly labelAnnotation;
  private final BoundingPoly valueAnnotation;
  private final Double confidence;

  @VisibleForTesting
  public Checkbox(String label, Boolean value, BoundingPoly labelAnnotation, BoundingPoly valueAnnotation, Double confidence) {
    this.label = label;
    this.value = value;
    this.labelAnnotation = labelAnnotation;
    this.valueAnnotation = valueAnnotation;
    this.confidence = confidence;
  }

  public String getLabel() {
    return label;
  }

  public Boolean getValue() {
    return value;
  }

  public BoundingPoly getLabelAnnotation() {
    return labelAnnotation;
  }

  public BoundingPoly getValueAnnotation() {
    return valueAnnotation;
  }

  public Double getConfidence() {
    return confidence;
  }

  /**
   * This is double dispatch: because this is typed as Checkbox, v.visit(this) selects the
   * visitor's Checkbox overload, so a visitor holding elements only as MlKvpElement still reaches
   * the right handler.
   */
  @Override
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }
}
