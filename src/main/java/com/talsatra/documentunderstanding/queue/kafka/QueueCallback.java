/*
 * Single-method handler that receives one message token.
 */
package com.talsatra.documentunderstanding.queue.kafka;

@FunctionalInterface
public interface QueueCallback<T extends DocExtractMessageToken> {
  void handle(T token);
}
