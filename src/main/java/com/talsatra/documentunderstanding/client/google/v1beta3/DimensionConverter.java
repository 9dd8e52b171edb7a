package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.client.google.DimensionUnits;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Dimension;

/**
 * Convert dimension object units to points(1point->1/72 inch)
 * 
 */
public final class DimensionConverter {

  private DimensionConverter() {}

  /**
   * Convert dimension to points
   * 
   * @param dimension to process
   * @return dimension represented in points unit
   */
  public static Dimension convertToPoints(Dimension dimension) {
    String unit = dimension.getUnit();
    if (DimensionUnits.PIXELS.getUnitName().equals(unit)) {
      // scale pixels to points by a fixed factor
      int pointsWidth = (int) (dimension.getWidth() * 0.354);
      int pointsHeight = (int) (dimension.getHeight() * 0.354);
      return new Dimension(pointsWidth, pointsHeight, DimensionUnits.POINTS.getUnitName());
    } else if (DimensionUnits.POINTS.getUnitName().equals(unit)) {
      return dimension;
    } else {
      throw new IllegalArgumentException("Could not convert dimension to points. Unknown unit received: " + unit);
    }
  }

}
