/*
 * Holds the position record shared by blocks, paragraphs, lines, tokens, tables, cells and pages.
 * It has a text anchor, a confidence, a bounding polygon, and an orientation held as the
 * Orientation enum.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class Layout {
  private TextAnchor textAnchor;
  private double confidence;
  private BoundingPoly boundingPoly;
  private Orientation orientation;

  public TextAnchor getTextAnchor() {
    return textAnchor;
  }

  public double getConfidence() {
    return confidence;
  }

  public BoundingPoly getBoundingPoly() {
    return boundingPoly;
  }

  public Orientation getOrientation() {
    return orientation;
  }
}
