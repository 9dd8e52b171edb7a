package com.talsatra.documentunderstanding.boundingbox;

import java.util.Objects;

/**
 * A point on a page. The fields are named x and y because the stored JSON uses those names.
 */
public class XYCoordinate {
  private final double x;
  private final double y;

  public XYCoordinate(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof XYCoordinate)) {
      return false;
    }
    XYCoordinate that = (XYCoordinate) o;
    return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y);
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
