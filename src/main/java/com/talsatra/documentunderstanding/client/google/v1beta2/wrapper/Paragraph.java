/*
 * Holds a paragraph with its layout and detected languages. Unlike in Block, the language list
 * here has no default and may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

import java.util.List;

public class Paragraph {
  private Layout layout;
  private List<DetectedLanguage> detectedLanguages;

  public Layout getLayout() {
    return this.layout;
  }

  public List<DetectedLanguage> getDetectedLanguages() {
    return this.detectedLanguages;
  }
}
