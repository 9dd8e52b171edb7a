/*
 * Checked exception signalling invalid document attributes, carrying only a message.
 */
package com.talsatra.documentunderstanding.exception;

public class InvalidDocumentAttributesException extends DocExtractionException {

    public InvalidDocumentAttributesException(String message) {
        super(message);
    }
}
