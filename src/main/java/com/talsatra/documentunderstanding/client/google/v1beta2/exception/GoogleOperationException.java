/*
 * Carries the failure described by an operation status. The status message becomes the exception
 * message, and the numeric code and status string are copied into fields for callers to read.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.exception;

import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Status;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;

public class GoogleOperationException extends DocExtractionVendorException {
  private final int code;
  private final String status;

  /**
   * The status object must be non-null, because it is dereferenced at once.
   */
  public GoogleOperationException(Status errorObject) {
    super(errorObject.getMessage());
    this.code = errorObject.getCode();
    this.status = errorObject.getStatus();
  }

  public int getCode() {
    return code;
  }

  public String getStatus() {
    return status;
  }
}
