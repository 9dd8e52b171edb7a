/*
 * Exception for a job still running, whose message is formatted from the job-in-progress code with
 * the job id.
 */
package com.talsatra.documentunderstanding.exception;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

public class JobInProgressException extends DocExtractionException {
    public JobInProgressException(long jobId) {
        super(ErrorCode.DOC_EXTRACT_JOB_IN_PROGRESS.getMessageWithCode(new LocaleFormatter(new Locale("en_us")), jobId));
    }
}
