package com.talsatra.documentunderstanding.exception;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

/**
 * Mostly if a Job id does not exist, we pretend that the user does not have permissions
 * to see it instead.
 */
public class JobInvalidIdException extends DocExtractionException {
    public JobInvalidIdException(long jobId) {
        super(ErrorCode.DOC_EXTRACT_NO_LOOKUP_PERMISSIONS.getMessageWithCode(new LocaleFormatter(new Locale("en_us")), jobId));
    }

    public JobInvalidIdException(ErrorCode errorCode, Object... values) {
        super(errorCode.getMessageWithCode(new LocaleFormatter(new Locale("en_us")), values));
    }
}
