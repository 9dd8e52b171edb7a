// Stand-in for the host's checked exception of a failed design-object action.
package com.appiancorp.object.exceptions;

public class TalsatraObjectActionException extends Exception {
  public TalsatraObjectActionException(String message) {
    super(message);
  }

  public TalsatraObjectActionException(String message, Throwable cause) {
    super(message, cause);
  }
}
