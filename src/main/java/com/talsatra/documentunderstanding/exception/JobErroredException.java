/*
 * Exception for a job that ended in error, whose message is formatted from the job-errored code
 * with the job id.
 */
package com.talsatra.documentunderstanding.exception;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

public class JobErroredException extends DocExtractionException {
    public JobErroredException(long jobId) {
        super(ErrorCode.DOC_EXTRACT_JOB_ERRORED.getMessageWithCode(new LocaleFormatter(new Locale("en_us")), jobId));
    }
}
