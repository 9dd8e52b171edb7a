/*
 * Holds a coordinate pair whose getters turn a missing x or y into 0.0, so callers never get null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class Point {
  private Double x;
  private Double y;

  public Double getX() {
    return safeReturnValue(x);
  }

  public Double getY() {
    return safeReturnValue(y);
  }

  /**
   * For example, a point with only y set to 0.5 reads as x 0.0 and y 0.5.
   */
  private Double safeReturnValue(Double valueToCheck) {
    return (valueToCheck == null) ? 0.0 : valueToCheck;
  }
}
