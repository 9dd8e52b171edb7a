/*
 * Normalises a dimension to points. Pixel sizes are scaled down, point sizes pass through, and any
 * other unit is rejected.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.google.DimensionUnits;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Dimension;

public final class DimensionConverter {
    private DimensionConverter() {
        // Only static methods
    }

    public static Dimension convertToPoints(Dimension dimension) {
        String unit = dimension.getUnit();
        if (DimensionUnits.PIXELS.getUnitName().equals(unit)) {
            // Multiplies then casts, which truncates toward zero: a 1000 by 1414 pixel page
            // becomes 354 by 500 points.
            int pointsWidth = (int) (dimension.getWidth() * 0.354); //formula to convert pixels -> points
            int pointsHeight = (int) (dimension.getHeight() * 0.354); //formula to convert pixels -> points
            return new Dimension(pointsWidth, pointsHeight, DimensionUnits.POINTS.getUnitName());
        } else if (DimensionUnits.POINTS.getUnitName().equals(unit)) {
            // Returns the same instance, not a copy.
            return dimension;
        } else {
            // A null unit also ends up here, because equals returns false for null.
            throw new IllegalArgumentException("Could not convert dimension to points. Unknown unit received: " + unit);
        }
    }
}
