/*
 * Two measurement units for dimensions, each carrying the lowercase name that getUnitName returns.
 */
package com.talsatra.documentunderstanding.client.google;

public enum DimensionUnits {
  POINTS("points"),
  PIXELS("pixels");

  private final String unitName;

  DimensionUnits(String unitName) {
    this.unitName = unitName;
  }

  public String getUnitName() {
    return this.unitName;
  }
}
