/*
 * Marks whether a table was auto-extracted or manually drawn.
 */
package com.talsatra.documentunderstanding.prediction;

public enum TableSelectionType {
  AUTO_EXTRACTED, MANUALLY_DRAWN
}
