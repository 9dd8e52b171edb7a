// Stand-in for the host platform's exception thrown when the caller lacks the rights for a content operation.
package com.appiancorp.suiteapi.common.exceptions;

public class PrivilegeException extends TalsatraException {
  public PrivilegeException(String message) {
    super(message);
  }
}
