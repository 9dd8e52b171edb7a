package com.talsatra.documentunderstanding.exception;

/**
 * Thrown when you attempt to access read/write a specific resource and you are denied.
 */
public class PermissionsException extends DocExtractionException {
    public PermissionsException(Throwable cause) {
        super(cause);
    }
}
