/*
 * Locates one side of a form field by text anchor and bounding polygon, together with an
 * orientation string and a confidence.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

public class FieldHelper {

  private TextAnchor textAnchor;

  private BoundingPoly boundingPoly;

  private String orientation;

  /**
   * The confidence is primitive, so an unset value reads as 0.0.
   */
  private double confidence;

  public TextAnchor getTextAnchor() {
    return textAnchor;
  }

  public BoundingPoly getBoundingPoly() {
    return boundingPoly;
  }

  public String getOrientation() {
    return orientation;
  }

  public double getConfidence() {
    return confidence;
  }

}
