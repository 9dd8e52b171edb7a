/*
 * Axis-aligned rectangle given by its top-left and bottom-right corners. The intersection check
 * treats y as growing from top to bottom, so a well-formed box has top-left x and y no greater
 * than bottom-right x and y. Intersection and area results feed the overlap scoring in
 * JaccardIndexComparer. Equality and hashing use both corners.
 */
package com.talsatra.documentunderstanding.boundingbox;

import java.util.Objects;
import java.util.Optional;

/**
 * Represent a bounding box of a rectangle.
 */
public class BoundingBoxCoordinates {

    private final XYCoordinate topLeft;
    private final XYCoordinate bottomRight;

    public BoundingBoxCoordinates(XYCoordinate topLeft, XYCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public XYCoordinate getTopLeft() {
        return topLeft;
    }

    public XYCoordinate getBottomRight() {
        return bottomRight;
    }

    /**
     * Clamps both edges on each axis. For example, (0,0)-(4,4) and (2,1)-(6,3) give maxLeft 2,
     * minRight 4, maxTop 1 and minBottom 3, so the result is (2,1)-(4,3). The comparisons are
     * strict, so boxes that only touch edges yield a zero-width or zero-height box, not empty.
     */
    public Optional<BoundingBoxCoordinates> getIntersection(BoundingBoxCoordinates other) {
        double maxLeft = Math.max(this.getTopLeft().getX(), other.getTopLeft().getX());
        double minRight = Math.min(this.getBottomRight().getX(), other.getBottomRight().getX());
        if (maxLeft > minRight) {
            // Rectangles don't intersect on x-axis
            return Optional.empty();
        }

        double maxTop = Math.max(this.getTopLeft().getY(), other.getTopLeft().getY());
        double minBottom = Math.min(this.getBottomRight().getY(), other.getBottomRight().getY());
        if (maxTop > minBottom) {
            // Rectangles don't intersect on y-axis
            return Optional.empty();
        }

        return Optional.of(new BoundingBoxCoordinates(new XYCoordinate(maxLeft, maxTop), new XYCoordinate(minRight, minBottom)));
    }

    /**
     * An inverted box, where bottom-right lies left of or above top-left, gives area 0 instead of
     * a negative value.
     */
    public double getArea() {
        double width = this.getBottomRight().getX() - this.getTopLeft().getX();
        double height = this.getBottomRight().getY() - this.getTopLeft().getY();
        if (height < 0 || width < 0) {
            return 0;
        }

        return width * height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BoundingBoxCoordinates that = (BoundingBoxCoordinates) o;
        return Objects.equals(getTopLeft(), that.getTopLeft()) &&
            Objects.equals(getBottomRight(), that.getBottomRight());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTopLeft(), getBottomRight());
    }
}
