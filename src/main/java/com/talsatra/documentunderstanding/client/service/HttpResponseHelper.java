/*
 * Classifies HTTP status codes: anything outside 200–299 counts as failure, so 204 passes and 302
 * fails.
 */
package com.talsatra.documentunderstanding.client.service;

public final class HttpResponseHelper {
    private HttpResponseHelper() {}

    public static boolean isNotSuccessCode(int statusCode) {
        return statusCode < 200 || statusCode >= 300;
    }
}
