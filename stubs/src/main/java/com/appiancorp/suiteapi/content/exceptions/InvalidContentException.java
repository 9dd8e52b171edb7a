// Stand-in for the host platform's content exception for a content id that does not exist or is of the wrong kind.
package com.appiancorp.suiteapi.content.exceptions;

import com.appiancorp.suiteapi.common.exceptions.TalsatraException;

public class InvalidContentException extends TalsatraException {
  public InvalidContentException(String message) {
    super(message);
  }
}
