/*
 * A polygon given by its vertex list; toPoints turns each vertex into an InterpretedPoint, keeping
 * the list's order and length, so an empty list gives an empty result.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.populate.InterpretedPoint;

import java.util.List;
import java.util.stream.Collectors;

public class BoundingPoly {
  List<Point> vertices;

  public BoundingPoly(List<Point> vertices) {
    this.vertices = vertices;
  }

  public List<Point> getVertices() {
    return vertices;
  }

  public List<InterpretedPoint> toPoints() {
    return getVertices().stream()
      .map(point -> new InterpretedPoint(point.getX(), point.getY()))
      .collect(Collectors.toList());
  }
}
