package com.talsatra.documentunderstanding.interceptor.ix;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;

/**
 * Stores a pair of XYCoordinates representing the top left and bottom right points of a bounding box
 */
public class RemoteIxBoundingBoxCoordinates {
    private final XYCoordinate topLeft;
    private final XYCoordinate bottomRight;

    public RemoteIxBoundingBoxCoordinates(XYCoordinate topLeft, XYCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public XYCoordinate getTopLeft() {
        return topLeft;
    }

    public XYCoordinate getBottomRight() {
        return bottomRight;
    }
}
