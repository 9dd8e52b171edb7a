/*
 * Holds a paragraph's layout and detected languages; the language list has no initializer and may
 * be null.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

import java.util.List;

public class Paragraph {
  
  private Layout layout;
  private List<DetectedLanguage> detectedLanguages;
  
  public Layout getLayout() {
    return layout;
  }

  public List<DetectedLanguage> getDetectedLanguages() {
    return detectedLanguages;
  }
  
}
