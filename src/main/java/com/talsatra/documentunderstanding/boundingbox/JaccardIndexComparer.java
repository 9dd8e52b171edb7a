/*
 * Scores how much two boxes coincide as intersection area divided by union area. Both areas come
 * from BoundingBoxCoordinates, and disjoint boxes contribute an intersection of 0.
 */
package com.talsatra.documentunderstanding.boundingbox;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JaccardIndexComparer {

    private JaccardIndexComparer() {
    }

    private static final Logger LOG = LoggerFactory.getLogger(JaccardIndexComparer.class);

    /**
     * For example, (0,0)-(2,2) and (1,1)-(3,3) each have area 4 and intersection (1,1)-(2,2) of
     * area 1, so the union is 7 and the result is 1/7, about 0.143. When both boxes have zero
     * area, the union is 0; the method logs an error and returns 0 rather than dividing.
     */
    public static double computeJaccardIndex(BoundingBoxCoordinates a, BoundingBoxCoordinates b) {
        double intersectionArea = getIntersectionArea(a, b);
        double aArea = a.getArea();
        double bArea = b.getArea();
        double union = aArea + bArea - intersectionArea;
        if (union == 0) {
            LOG.error("UNION: 0");
            return 0;
        }

        return intersectionArea / union;
    }

    private static double getIntersectionArea(BoundingBoxCoordinates boundingBoxCoordinatesA, BoundingBoxCoordinates boundingBoxCoordinatesB) {
        Optional<BoundingBoxCoordinates> intersectionBox = boundingBoxCoordinatesA.getIntersection(boundingBoxCoordinatesB);
        return intersectionBox
                .map(BoundingBoxCoordinates::getArea)
                .orElse(0.0d);
    }
}
