/*
 * Holds boxed x and y coordinates; the getters never return null, because safeReturnValue swaps a
 * missing value for 0.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class Point {
  private Double x;
  private Double y;

  public Double getX() {
    return safeReturnValue(x);
  }

  public Double getY() {
    return safeReturnValue(y);
  }

  private Double safeReturnValue(Double valueToCheck) {
    // A missing coordinate is treated as 0.
    return valueToCheck == null ? 0d : valueToCheck;
  }
}
