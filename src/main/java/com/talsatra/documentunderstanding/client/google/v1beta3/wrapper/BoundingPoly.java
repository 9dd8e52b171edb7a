/*
 * Carries a polygon as two vertex lists, verticies and normalizedVertices; neither is initialized,
 * so either may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.List;

public class BoundingPoly {
  List<Point> verticies;
  List<Point> normalizedVertices;

  public List<Point> getVerticies() {
    return verticies;
  }

  public List<Point> getNormalizedVertices() {
    return normalizedVertices;
  }
}
