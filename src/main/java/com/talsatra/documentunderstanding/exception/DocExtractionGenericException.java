/*
 * Exception for document-extraction failures that fall under no narrower type. The protected
 * constructor formats a platform error code with its parameters into the message. The public
 * constructors pick the jobless generic code, the job-specific code with the job id as parameter,
 * or a plain message. buildCredentialError supplies the credentials code used by the configuration
 * classes.
 */
package com.talsatra.documentunderstanding.exception;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

/**
 * Generic docex exceptions.
 */
public class DocExtractionGenericException extends DocExtractionException {
    /**
     * The message is resolved once, when the exception is built, from the error code and params.
     */
    protected DocExtractionGenericException(ErrorCode errorCode, Throwable cause, Object... params) {
        super(errorCode.getMessageWithCode(new LocaleFormatter(new Locale("en_us")), params), cause);
    }

    public DocExtractionGenericException() {
        this(ErrorCode.DOC_EXTRACT_JOBLESS_GENERIC, null);
    }

    public DocExtractionGenericException(Throwable cause) {
        this(ErrorCode.DOC_EXTRACT_JOBLESS_GENERIC, cause);
    }

    public DocExtractionGenericException(String message) {
        super(message);
    }

    public DocExtractionGenericException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocExtractionGenericException(long jobId, Throwable cause) {
        this(ErrorCode.DOC_EXTRACT_GENERIC, cause, jobId);
    }

    public DocExtractionGenericException(long jobId) {
        this(ErrorCode.DOC_EXTRACT_GENERIC, null, jobId);
    }

    /**
     * The configuration code passes a null cause when credentials are incomplete or the vendor is
     * unknown.
     */
    public static DocExtractionGenericException buildCredentialError(Throwable cause) {
        return new DocExtractionGenericException(ErrorCode.DOC_EXTRACT_CREDENTIALS, cause);
    }
}
