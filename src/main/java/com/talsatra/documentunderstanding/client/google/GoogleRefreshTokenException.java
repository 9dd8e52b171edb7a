package com.talsatra.documentunderstanding.client.google;

/**
 * Marks the exceptions thrown when Google refuses to issue an access token.
 */
public interface GoogleRefreshTokenException {
}
