// Stand-in for the host's unchecked exception an interceptor throws to stop a remote smart-service call.
package com.appiancorp.process.engine.async.remote.exception;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

public class InterceptorException extends RuntimeException {
  private final transient ErrorCode errorCode;

  public InterceptorException(ErrorCode errorCode) {
    super(String.valueOf(errorCode));
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
