/*
 * Checked exception that carries the cause of a failed Enhanced OCR region-support check up to
 * its caller.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

public class EnhancedOcrSupportServiceException extends Exception {

    public EnhancedOcrSupportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
