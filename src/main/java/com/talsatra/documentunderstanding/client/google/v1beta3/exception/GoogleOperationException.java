/*
 * Turns a Status error object into a vendor exception whose message is the status message, while
 * keeping its numeric code and status string.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.exception;

import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Status;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;

public class GoogleOperationException extends DocExtractionVendorException {

  private final int code;
  private final String status;

  /**
   * errorObject must not be null; its three getters are read once here.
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
