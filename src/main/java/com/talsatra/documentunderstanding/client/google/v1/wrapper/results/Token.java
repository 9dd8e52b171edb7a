/*
 * Holds a token's layout, the break detected after it and its detected languages; the language
 * list has no initializer and may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

import java.util.List;

public class Token {

  private Layout layout;
  private DetectedBreak detectedBreak;
  private List<DetectedLanguage> detectedLanguages;

  public Layout getLayout() {
    return layout;
  }

  public DetectedBreak getDetectedBreak() {
    return detectedBreak;
  }

  public List<DetectedLanguage> getDetectedLanguages() {
    return detectedLanguages;
  }

}
