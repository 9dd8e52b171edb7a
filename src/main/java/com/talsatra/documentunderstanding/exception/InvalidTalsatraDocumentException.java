/*
 * Exception for a document rejected as invalid, built from a message or from a cause.
 */
package com.talsatra.documentunderstanding.exception;

public class InvalidTalsatraDocumentException extends DocExtractionException {
    public InvalidTalsatraDocumentException(String message) {
        super(message);
    }

    public InvalidTalsatraDocumentException(Throwable cause) {
        super(cause);
    }
}
