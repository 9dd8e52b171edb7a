/*
 * Describes an extracted entity by its TextAnchor, its type, its mention text and id, and a
 * confidence.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class Entity {
  private TextAnchor textAnchor;
  private String type;
  private String mentionText;
  private int mentionId;
  /**
   * Primitive, so an unset confidence reads as 0, not null.
   */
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
