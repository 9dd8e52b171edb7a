/*
 * Exception for invalid reconcile arguments, built only through two factories that each fix the
 * error code: invalid doc extraction id or invalid type number.
 */
package com.talsatra.documentunderstanding.exception;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

public final class InvalidReconcileArgumentsException extends DocExtractionException {

    /**
     * The private constructor keeps callers limited to the two codes; the message is formatted
     * with no parameters.
     */
    private InvalidReconcileArgumentsException(ErrorCode errorCode) {
        super(errorCode.getMessageWithCode(new LocaleFormatter(new Locale("en_us"))));
    }

    public static InvalidReconcileArgumentsException buildInvalidDocExtractionIdException() {
        return new InvalidReconcileArgumentsException(ErrorCode.DOC_EXTRACT_INVALID_DOC_EXTRACTION_ID);
    }

    public static InvalidReconcileArgumentsException buildInvalidTypeNumberException() {
        return new InvalidReconcileArgumentsException(ErrorCode.DOC_EXTRACT_INVALID_TYPE_NUMBER);
    }

}
