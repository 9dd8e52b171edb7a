/*
 * Unchecked exception that carries a message and its underlying cause, thrown by
 * AdminConsoleHttpClient when closing its HTTP client fails.
 */
package com.talsatra.documentunderstanding.adminconsole.client;

public class AdminConsoleHttpClientException extends RuntimeException {
    public AdminConsoleHttpClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
