/*
 * Holds a paragraph's layout and detected languages; unlike Block, the language list is not preset
 * and may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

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
