/*
 * A wrapper element that can be passed a KVP visitor.
 */
package com.talsatra.documentunderstanding.client.service.kvp.interpret;

public interface MlKvpElement {
  void accept(MlKvpVisitor visitor);
}
