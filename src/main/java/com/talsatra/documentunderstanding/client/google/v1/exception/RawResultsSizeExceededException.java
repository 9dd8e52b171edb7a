package com.talsatra.documentunderstanding.client.google.v1.exception;

import com.talsatra.documentunderstanding.exception.DocExtractionException;

/**
 * If this exception is thrown, the returned Google Documents AI raw results are too large to parse.
 * 
 */
@SuppressWarnings("serial")
public class RawResultsSizeExceededException extends DocExtractionException {
    public RawResultsSizeExceededException(final String message) {
        super(message);
    }
}
