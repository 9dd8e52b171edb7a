/*
 * Holds a language code with a boxed confidence, so a missing confidence reads as null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class DetectedLanguage {
  private String languageCode;
  private Double confidence;

  public String getLanguageCode() {
    return languageCode;
  }

  public Double getConfidence() {
    return confidence;
  }
}
