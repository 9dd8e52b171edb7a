/*
 * Holds a language code with its confidence. The confidence is boxed, so it may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class DetectedLanguage {
  private String languageCode;
  private Double confidence;

  public String getLanguageCode() {
    return languageCode;
  }

  public Double getConfidence(){
    return confidence;
  }
}
