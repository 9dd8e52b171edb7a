/*
 * Holds the page and bounding box stored in a reconciled entry's JSON blob; the prediction service
 * builds it with Gson and compares its box against detected keys on the same page.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;

public class KeyValueAnnotation {

  private final Integer page;
  private final AnnotationBoundingBox annotationCoordinates;

  KeyValueAnnotation(Integer page, AnnotationBoundingBox annotationCoordinates) {
    this.page = page;
    this.annotationCoordinates = annotationCoordinates;
  }

  public Integer getPage() {
    return page;
  }

  public AnnotationBoundingBox getAnnotationCoordinates() {
    return annotationCoordinates;
  }
}
