package com.talsatra.documentunderstanding.client.google;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * HTTP status codes (also used as the code of Google error objects) after which a request is
 * worth retrying.
 */
public final class GoogleRetryableStatusCodes {
  private static final Set<Integer> RETRYABLE_STATUS_CODES = ImmutableSet.of(
      408, // Request Timeout
      429, // Too Many Requests
      500, // Internal Server Error
      502, // Bad Gateway
      503, // Service Unavailable
      504  // Gateway Timeout
  );

  private GoogleRetryableStatusCodes() {
  }

  public static boolean isRetryableStatusCode(int statusCode) {
    return RETRYABLE_STATUS_CODES.contains(statusCode);
  }
}
