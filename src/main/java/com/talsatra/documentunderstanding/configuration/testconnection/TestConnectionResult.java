/*
 * Built only through success() and failure(), because the constructor is private. A success always
 * has a null error.
 */
package com.talsatra.documentunderstanding.configuration.testconnection;

/**
 * Outcome of a connection test: success, or failure with a displayable error.
 */
public final class TestConnectionResult {

    private final boolean success;
    /**
     * On failure, this is the text handed to failure(), which may itself be null.
     */
    private final String error;

    private TestConnectionResult(boolean success, String error) {
        this.success = success;
        this.error = error;
    }

    public static TestConnectionResult success() {
        return new TestConnectionResult(true, null);
    }

    public static TestConnectionResult failure(String error) {
        return new TestConnectionResult(false, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
