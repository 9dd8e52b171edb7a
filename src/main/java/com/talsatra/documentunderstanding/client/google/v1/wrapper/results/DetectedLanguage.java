/*
 * Pairs a language code with its detection confidence, which is boxed and may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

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
