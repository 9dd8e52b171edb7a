package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

import java.util.List;

/**
 * Bounding polygon of an element in the document
 */
public class BoundingPoly {

  List<Point> vertices;
  List<Point> normalizedVertices;
  
  public List<Point> getVertices(){
    return vertices;
  }
  
  public List<Point> getNormalizedVertices(){
    return normalizedVertices;
  }
  
  
}
