/*
 * Holds a block's layout, detected languages and confidence. The language list starts empty rather
 * than null, while the boxed confidence may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

import java.util.ArrayList;
import java.util.List;

public class Block {

  private Layout layout;

  private List<DetectedLanguage> detectedLanguages = new ArrayList<>();

  private Double confidence;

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
