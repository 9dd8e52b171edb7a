/*
 * Unchecked exception carrying a message and optional cause for failed search operations.
 */
package com.talsatra.documentunderstanding.exception;

public final class EsSearchException extends RuntimeException {

    public EsSearchException(String message) {
        super(message);
    }

    public EsSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
