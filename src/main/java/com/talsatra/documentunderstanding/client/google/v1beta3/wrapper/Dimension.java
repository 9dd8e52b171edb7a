package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

/**
 * Size of a page in the given unit ("pixels" or "points").
 */
public class Dimension {
  private double width;
  private double height;
  private String unit;

  public Dimension(double width, double height, String unit) {
    this.width = width;
    this.height = height;
    this.unit = unit;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public String getUnit() {
    return unit;
  }
}
