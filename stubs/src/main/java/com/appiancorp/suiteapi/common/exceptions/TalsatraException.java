// Stand-in for the host platform's base checked exception of its public API.
package com.appiancorp.suiteapi.common.exceptions;

public class TalsatraException extends Exception {
  public TalsatraException(String message) {
    super(message);
  }

  public TalsatraException(String message, Throwable cause) {
    super(message, cause);
  }
}
