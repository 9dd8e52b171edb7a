// Stand-in for the host platform's content exception for creating content with a uuid that is taken.
package com.appiancorp.suiteapi.content.exceptions;

public class DuplicateUuidException extends com.appiancorp.suiteapi.common.exceptions.DuplicateUuidException {
  public DuplicateUuidException(String message) {
    super(message);
  }
}
