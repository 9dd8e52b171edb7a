/*
 * Computes an axis-aligned bounding box from interpreted annotation points by taking the minimum
 * and maximum of their x and y values.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.boundingbox.BoundingBoxCoordinates;
import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class AnnotationBoundingBox extends BoundingBoxCoordinates {

  public AnnotationBoundingBox(final XYCoordinate topLeft, final XYCoordinate bottomRight) {
    super(topLeft, bottomRight);
  }

  public static AnnotationBoundingBox fromInterpretedPoints(final List<InterpretedPoint> interpretedPoints) {
    // Null input or fewer than four points gives a box whose two corners are both null, rather
    // than an error.
    if (interpretedPoints == null || interpretedPoints.isEmpty() || interpretedPoints.size() < 4) {
      return new AnnotationBoundingBox(null, null);
    }
    final Optional<Double> xMin = interpretedPoints.stream().map(InterpretedPoint::getX)
      .min(Comparator.comparingDouble(Double::doubleValue));
    final Optional<Double> xMax = interpretedPoints.stream().map(InterpretedPoint::getX)
      .max(Comparator.comparingDouble(Double::doubleValue));
    final Optional<Double> yMin = interpretedPoints.stream().map(InterpretedPoint::getY)
      .min(Comparator.comparingDouble(Double::doubleValue));
    final Optional<Double> yMax = interpretedPoints.stream().map(InterpretedPoint::getY)
      .max(Comparator.comparingDouble(Double::doubleValue));
    // If any extreme is absent, the method throws IllegalArgumentException instead of building a
    // partial box.
    final boolean arePointsMissing = Stream.of(xMin, xMax, yMin, yMax).anyMatch(optionalPoint -> !optionalPoint.isPresent());
    if (arePointsMissing) {
      throw new IllegalArgumentException("Could not calculate bounding box from the provided Interpreted Points");
    }
    // Top-left takes the minimum x and y, and bottom-right the maximum. Points (1,2), (5,2), (5,8)
    // and (1,8) give corners (1,2) and (5,8).
    return new AnnotationBoundingBox(new XYCoordinate(xMin.get(), yMin.get()), new XYCoordinate(xMax.get(), yMax.get()));
  }

}
