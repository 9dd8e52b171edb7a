// Stand-in for the host platform's content exception for a content type mask that names no known content type.
package com.appiancorp.suiteapi.content.exceptions;

import com.appiancorp.suiteapi.common.exceptions.TalsatraException;

public class InvalidTypeMaskException extends TalsatraException {
  public InvalidTypeMaskException(String message) {
    super(message);
  }
}
