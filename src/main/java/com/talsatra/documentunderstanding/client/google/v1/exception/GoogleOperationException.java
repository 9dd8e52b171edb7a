package com.talsatra.documentunderstanding.client.google.v1.exception;

import com.talsatra.documentunderstanding.client.google.v1.wrapper.Status;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;

/**
 * Exception that can be used when Google's operations have an error associated to it in the
 * operation structure.
 */
public class GoogleOperationException extends DocExtractionVendorException {
    private final int code;
    private final String status;

    public GoogleOperationException(final Status errorObject) {
        super(errorObject.getMessage());
        this.code = errorObject.getCode();
        this.status = errorObject.getStatus();
    }

    public int getCode() {
        return this.code;
    }

    public String getStatus() {
        return status;
    }
}
