// Stand-in for the host platform's content exception for deleting a folder that still has contents.
package com.appiancorp.suiteapi.content.exceptions;

import com.appiancorp.suiteapi.common.exceptions.TalsatraException;

public class HasChildrenException extends TalsatraException {
  public HasChildrenException(String message) {
    super(message);
  }
}
