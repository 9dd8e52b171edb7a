// Stand-in for the host platform's exception for content that cannot be stored within the storage limits.
package com.appiancorp.suiteapi.common.exceptions;

public class StorageLimitException extends TalsatraException {
  public StorageLimitException(String message) {
    super(message);
  }

  public StorageLimitException(String message, Throwable cause) {
    super(message, cause);
  }
}
