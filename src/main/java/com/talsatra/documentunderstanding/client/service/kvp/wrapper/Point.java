/*
 * A point of the ML service's reply. Both coordinates are boxed, so either may be null.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.google.common.annotations.VisibleForTesting;

public class Point {
  private final Double x;
  private final Double y;

  @VisibleForTesting
  public Point(Double x, Double y) {
    this.x = x;
    this.y = y;
  }

  public Double getX() {
    return x;
  }

  public Double getY() {
    return y;
  }
}
