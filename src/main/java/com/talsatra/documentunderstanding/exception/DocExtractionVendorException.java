package com.talsatra.documentunderstanding.exception;

/**
 * Abstract class for Exceptions that were provided by the vendor.
 */
public abstract class DocExtractionVendorException extends DocExtractionException {
    public DocExtractionVendorException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocExtractionVendorException(Throwable cause) {
        super(cause);
    }

    public DocExtractionVendorException(String message) {
        super(message);
    }
}
