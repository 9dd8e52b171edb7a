/*
 * Wraps any exception raised while refreshing an access token, tagging it with
 * DOC_EXTRACT_ACCESS_TOKEN_ERRORED and typing it as a GoogleRefreshTokenException.
 */
package com.talsatra.documentunderstanding.client.google.v1.exception;

import com.talsatra.documentunderstanding.client.google.GoogleRefreshTokenException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

public class RefreshTokenException extends DocExtractionGenericException implements GoogleRefreshTokenException {
    public RefreshTokenException(final Exception e) {
        super(ErrorCode.DOC_EXTRACT_ACCESS_TOKEN_ERRORED, e);
    }
}
