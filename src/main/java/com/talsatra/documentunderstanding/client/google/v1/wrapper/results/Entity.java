/*
 * Holds one extracted entity: a text anchor into the document text, its type, its mention text, a
 * mention id and a confidence.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

/**
 * Extracted entity from the document
 */
public class Entity {

  private TextAnchor textAnchor;

  private String type;

  private String mentionText;

  /**
   * The id and the confidence are primitives, so either one reads as 0 when unset.
   */
  private int mentionId;

  private double confidence;

  public TextAnchor getTextAnchor() {
    return textAnchor;
  }

  public String getType() {
    return type;
  }

  public String getMentionText() {
    return mentionText;
  }

  public int getMentionId() {
    return mentionId;
  }

  public double getConfidence() {
    return confidence;
  }

}
