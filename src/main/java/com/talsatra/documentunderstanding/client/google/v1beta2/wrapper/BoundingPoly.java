/*
 * Outlines a region as two vertex lists, one absolute and one normalized. Either list may be null,
 * since neither has a default.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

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
