/*
 * Carries a polygon as two vertex lists, vertices and normalizedVertices; neither is initialized,
 * so either may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.List;

public class BoundingPoly {
  List<Point> vertices;
  List<Point> normalizedVertices;

  public List<Point> getVertices() {
    return vertices;
  }

  public List<Point> getNormalizedVertices() {
    return normalizedVertices;
  }
}
