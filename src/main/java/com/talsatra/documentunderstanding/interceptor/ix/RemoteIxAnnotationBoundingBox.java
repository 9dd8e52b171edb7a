/*
 * Annotation box type used in snippet JSON blobs and reconciled entries; it adds nothing and
 * passes both corners straight to the parent constructor.
 */
package com.talsatra.documentunderstanding.interceptor.ix;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;

/**
 * Remote IX Annotation BoundingBox Coordinates
 */
public class RemoteIxAnnotationBoundingBox extends RemoteIxBoundingBoxCoordinates {

    public RemoteIxAnnotationBoundingBox(XYCoordinate topLeft, XYCoordinate bottomRight) {
        super(topLeft, bottomRight);
    }
}
