/*
 * A piece of recognized text from the ML service's reply, with its confidence and bounding box.
 * accept passes the token to the visitor.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpElement;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

public class Token implements MlKvpElement {
  private final String text;
  /**
   * Boxed, so it may be null when the reply gives no confidence. Callers comparing it to a
   * threshold must check it first.
   */
  private final Double confidence;
  private final BoundingBox boundingBox;

  @VisibleForTesting
  public Token(String text, Double confidence, BoundingBox boundingBox) {
    this.text = text;
    this.confidence = confidence;
    this.boundingBox = boundingBox;
  }

  public String getText() {
    return text;
  }

  public Double getConfidence() {
    return confidence;
  }

  public BoundingBox getBoundingBox() {
    return boundingBox;
  }

  @Override
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }
}
