package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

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
