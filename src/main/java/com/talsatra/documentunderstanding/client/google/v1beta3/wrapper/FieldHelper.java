/*
 * Holds the location data for one side of a form field: text anchor, bounding polygon, orientation
 * and confidence.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class FieldHelper {
  private TextAnchor textAnchor;
  private BoundingPoly boundingPoly;
  /**
   * A plain string, unlike Layout, which uses the Orientation enum.
   */
  private String orientation;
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
