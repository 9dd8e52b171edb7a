/*
 * A point whose boxed coordinates read as 0.0 when unset, so neither getter fails on unboxing a
 * null.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

public class Point {
  private Double x;
  private Double y;
  
  public double getX() {
    return safeReturnValue(x);
  }
  
  public double getY() {
    return safeReturnValue(y);
  }
  
  private double safeReturnValue(Double valueToCheck) {
    return valueToCheck == null ? 0.0 : valueToCheck;
  }
}
