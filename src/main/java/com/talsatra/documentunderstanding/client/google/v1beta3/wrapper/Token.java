/*
 * Holds a token's layout, its detected break and its detected languages; neither the break nor the
 * list has a default, so both may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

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
