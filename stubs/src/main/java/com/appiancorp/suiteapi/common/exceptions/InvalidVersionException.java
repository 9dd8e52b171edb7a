// Stand-in for the host platform's exception for a content version that does not exist.
package com.appiancorp.suiteapi.common.exceptions;

public class InvalidVersionException extends TalsatraException {
  public InvalidVersionException(String message) {
    super(message);
  }
}
