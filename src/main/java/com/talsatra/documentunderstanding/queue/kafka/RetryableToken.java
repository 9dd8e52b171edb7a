/*
 * Message token with a retry counter that starts at zero and goes up by one on each call to
 * incrementRetryCount.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class RetryableToken implements DocExtractMessageToken {

  private int retryCount = 0;

  public int getRetryCount() {
    return retryCount;
  }

  public void incrementRetryCount() {
    retryCount++;
  }
}
