/*
 * Signals that raw results are too large, passing only a message to the parent exception.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.exception;

import com.talsatra.documentunderstanding.exception.DocExtractionException;

/** Exception thrown when the raw results are too large. */
public class RawResultsSizeExceededException extends DocExtractionException {
  public RawResultsSizeExceededException(String message) {
    super(message);
  }
}
