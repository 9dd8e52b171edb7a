/*
 * Plain data holder for a JSON error reply: one nested error with a numeric code, a message and a
 * list of detail entries that each carry only a message. There are no setters or constructors, so
 * values can only arrive through reflection-based JSON mapping.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Error body of the Cloud Storage JSON API: {"error": {"code", "message", "errors": [{"message"}]}}.
 */
public class StatusAndError {
  private JsonError error;

  public JsonError getError() {
    return error;
  }

  public static class JsonError {
    private int code;
    private String message;
    /**
     * Starts as an empty list, so a reply without an errors array gives no entries rather than
     * null when the mapper runs the default constructor.
     */
    private List<ErrorDetail> errors = new ArrayList<>();

    public int getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    public List<ErrorDetail> getErrors() {
      return errors;
    }

    public static class ErrorDetail {
      private String message;

      public String getMessage() {
        return message;
      }
    }
  }
}
