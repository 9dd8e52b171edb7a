// Stand-in for the host platform's exception for a failure reading or writing stored content.
package com.appiancorp.suiteapi.common.exceptions;

public class TalsatraStorageException extends TalsatraException {
  public TalsatraStorageException(String message) {
    super(message);
  }

  public TalsatraStorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
