// Stand-in for the host platform's exception for a uuid that another content item already has.
package com.appiancorp.suiteapi.common.exceptions;

public class DuplicateUuidException extends TalsatraException {
  public DuplicateUuidException(String message) {
    super(message);
  }
}
