package com.talsatra.documentunderstanding.interceptor.ix;

/**
 * Interface that represents an extracted value from Remote IX
 * These values have a page number and bounding box coordinates
 */
public interface RemoteIxPositionalEntry {
    String getCdtQName();

    String getCdtFieldName();

    RemoteIxBoundingBoxCoordinates getAnnotationBoundingBox();

    Integer getPage();
}
