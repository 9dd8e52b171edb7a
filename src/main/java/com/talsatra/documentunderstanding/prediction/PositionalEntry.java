/*
 * Read-only accessors for an entry's CDT QName, field name, annotation bounding box and page.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.boundingbox.BoundingBoxCoordinates;

public interface PositionalEntry {
  String getCdtQName();

  String getCdtFieldName();

  BoundingBoxCoordinates getAnnotationBoundingBox();

  Integer getPage();
}
