/*
 * Holds a block's layout, detected languages and confidence, read only through getters.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.ArrayList;
import java.util.List;

public class Block {
  private Layout layout;
  private List<DetectedLanguage> detectedLanguages;
  /**
   * Boxed, so an unset confidence reads as null, not 0.
   */
  private Double confidence;

  public Block() {
    // Starts empty, so the getter returns an empty list rather than null.
    detectedLanguages = new ArrayList<>();
  }

  public Layout getLayout() {
    return layout;
  }

  public List<DetectedLanguage> getDetectedLanguages() {
    return detectedLanguages;
  }

  public Double getConfidence() {
    return confidence;
  }
}
