package com.talsatra.documentunderstanding.client.google.v1.wrapper;

/**
 * Google's error object (google.rpc.Status): numeric code, message and, in REST error bodies, the
 * status name.
 */
public class Status {
  private int code;
  private String message;
  private String status;

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getStatus() {
    return status;
  }
}
