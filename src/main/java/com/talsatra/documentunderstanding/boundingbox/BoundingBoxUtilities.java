/*
 * Static helpers over BoundingBoxCoordinates. One helper computes the enclosing box of a list of
 * boxes, and the other tests two boxes for overlap using inclusive edges. The private constructor
 * prevents instantiation.
 */
package com.talsatra.documentunderstanding.boundingbox;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class BoundingBoxUtilities {

    private BoundingBoxUtilities() {
    }

    /**
     * Takes the smallest top-left x and y and the largest bottom-right x and y, each in its own
     * pass over the list. For example, (1,2)-(3,4) and (0,5)-(2,6) give (0,2)-(3,6). The corners
     * are chosen independently, so the result encloses every input box even when no single input
     * supplies a corner.
     */
    public static BoundingBoxCoordinates computeMinimumBoundingBox(List<? extends BoundingBoxCoordinates> boundingBoxCoordinates) {
        Optional<Double> xTopLeftMin = boundingBoxCoordinates.stream()
                .map(BoundingBoxCoordinates::getTopLeft)
                .map(XYCoordinate::getX)
                .min(Comparator.comparingDouble(Double::doubleValue));
        Optional<Double> yTopLeftMin = boundingBoxCoordinates.stream()
                .map(BoundingBoxCoordinates::getTopLeft)
                .map(XYCoordinate::getY)
                .min(Comparator.comparingDouble(Double::doubleValue));
        Optional<Double> xBottomRightMax = boundingBoxCoordinates.stream()
                .map(BoundingBoxCoordinates::getBottomRight)
                .map(XYCoordinate::getX)
                .max(Comparator.comparingDouble(Double::doubleValue));
        Optional<Double> yBottomRightMax = boundingBoxCoordinates.stream()
                .map(BoundingBoxCoordinates::getBottomRight)
                .map(XYCoordinate::getY)
                .max(Comparator.comparingDouble(Double::doubleValue));

        // A min or max over a non-empty stream is always present, so in practice this flag is true
        // only when the list is empty.
        boolean arePointsMissing = Stream.of(xTopLeftMin, yTopLeftMin, xBottomRightMax, yBottomRightMax)
                .anyMatch(optionalPoint -> !optionalPoint.isPresent());

        if (arePointsMissing) {
            throw new IllegalArgumentException("Could not calculate bounding box based on the provided coordinates");
        }

        XYCoordinate topLeft = new XYCoordinate(xTopLeftMin.get(), yTopLeftMin.get());
        XYCoordinate bottomRight = new XYCoordinate(xBottomRightMax.get(), yBottomRightMax.get());

        return new BoundingBoxCoordinates(topLeft, bottomRight);
    }

    /**
     * Returns false only when one box lies strictly beyond the other on some side, so touching
     * edges count as overlapping. For example, (0,0)-(2,2) and (2,0)-(4,2) overlap here even
     * though their intersection area is 0.
     */
    public static boolean isOverlapping(BoundingBoxCoordinates box, BoundingBoxCoordinates otherBox) {
        if (box.getBottomRight().getY() < otherBox.getTopLeft().getY()) {
            // box is above otherBox
            return false;
        }

        if (box.getTopLeft().getY() > otherBox.getBottomRight().getY()) {
            // box is below otherBox
            return false;
        }

        if (box.getBottomRight().getX() < otherBox.getTopLeft().getX()) {
            // box is left of otherBox
            return false;
        }

        if (box.getTopLeft().getX() > otherBox.getBottomRight().getX()) {
            // box is right of otherBox
            return false;
        }

        return true;
    }
}
