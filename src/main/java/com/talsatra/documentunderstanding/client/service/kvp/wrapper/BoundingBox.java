/*
 * An axis-aligned box held as two opposite corners and expanded into a four-point polygon of
 * InterpretedPoints.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

public class BoundingBox {
  private final Point topLeft;
  private final Point bottomRight;

  @VisibleForTesting
  public BoundingBox(Point topLeft, Point bottomRight) {
    this.topLeft = topLeft;
    this.bottomRight = bottomRight;
  }

  public Point getTopLeft() {
    return topLeft;
  }

  public Point getBottomRight() {
    return bottomRight;
  }

  /**
   * Corners come out as top-left, top-right, bottom-right, bottom-left, and the two mixed corners
   * take one coordinate from each stored point; topLeft (1,2) and bottomRight (5,8) give (1,2),
   * (5,2), (5,8), (1,8).
   */
  public List<InterpretedPoint> toPoints() {
    List<InterpretedPoint> points = new ArrayList<>();
    points.add(new InterpretedPoint(topLeft.getX().doubleValue(), topLeft.getY().doubleValue()));
    points.add(new InterpretedPoint(bottomRight.getX().doubleValue(), topLeft.getY().doubleValue()));
    points.add(new InterpretedPoint(bottomRight.getX().doubleValue(), bottomRight.getY().doubleValue()));
    points.add(new InterpretedPoint(topLeft.getX().doubleValue(), bottomRight.getY().doubleValue()));
    return points;
  }
}
