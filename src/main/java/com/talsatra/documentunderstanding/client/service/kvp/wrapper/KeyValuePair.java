/*
 * A key/value pair found on a page, holding the key and the value as separate Tokens plus one
 * confidence for the pairing.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpElement;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

public class KeyValuePair implements MlKvpElement {
  private final Token key;
  private final Token value;
  private final Double confidence;

  @VisibleForTesting
  public KeyValuePair(Token key, Token value, Double confidence) {
    this.key = key;
    this.value = value;
    this.confidence = confidence;
  }

  public Token getKey() {
    return key;
  }

  public Token getValue() {
    return value;
  }

  public Double getConfidence() {
    return confidence;
  }

  /**
   * Calls the visitor's KeyValuePair overload, chosen at compile time from the static type of
   * this.
   */
  @Override
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }
}
