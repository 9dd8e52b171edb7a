package com.talsatra.documentunderstanding.interceptor.exception;

/**
 * Thrown if there is any error/issue running logic on the polling interceptor
 */
public class PollingInterceptorException extends Exception {

    public PollingInterceptorException(String message) {
        super(message);
    }
}
