// Stand-in for the host's remote smart-service API client exception: an HTTP status code and a message.
package com.appiancorp.rss.client.invoker;

public class ApiException extends Exception {
  private final int code;

  public ApiException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
