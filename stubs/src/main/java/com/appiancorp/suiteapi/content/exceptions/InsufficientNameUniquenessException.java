// Stand-in for the host platform's content exception for a content name that is not unique where it must be.
package com.appiancorp.suiteapi.content.exceptions;

import com.appiancorp.suiteapi.common.exceptions.TalsatraException;

public class InsufficientNameUniquenessException extends TalsatraException {
  public InsufficientNameUniquenessException(String message) {
    super(message);
  }
}
