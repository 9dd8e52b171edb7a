/*
 * Wraps a failure to fetch an access token in a generic extraction exception and also marks it as
 * a GoogleRefreshTokenException.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.exception;

import com.talsatra.documentunderstanding.client.google.GoogleRefreshTokenException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

/** Exception thrown when an access token cannot be retrieved */
public class RefreshTokenException extends DocExtractionGenericException
    implements GoogleRefreshTokenException {
  public RefreshTokenException(Exception e) {
    // The access-token error code is fixed, and the original exception is kept as the cause.
    super(ErrorCode.DOC_EXTRACT_ACCESS_TOKEN_ERRORED, e);
  }
}
