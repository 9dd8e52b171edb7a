/*
 * Builds the exception raised when a connection test finds a storage bucket name invalid. The
 * static builder picks a localized error key by bucket role, and the instance carries Google's own
 * message alongside that key.
 */
package com.talsatra.documentunderstanding.client.google.v1.exception;

import com.talsatra.documentunderstanding.client.google.GoogleBucket;
import com.talsatra.documentunderstanding.client.google.GoogleGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

/**
 * Exception that should be thrown when the Google bucket name is invalid while testing the
 * connection.
 */

public final class InvalidBucketException extends GoogleGenericException {

    private String localizedErrorKey;

    private String googleMessage;

    /**
     * The constructor is private, so instances come only from buildBucketException. The error code
     * is always DOC_EXTRACT_CREDENTIALS, and no cause is passed to the superclass.
     */
    private InvalidBucketException(String localizedErrorKey, String googleMessage) {
        super(ErrorCode.DOC_EXTRACT_CREDENTIALS, null);
        this.localizedErrorKey = localizedErrorKey;
        this.googleMessage = googleMessage;
    }

    public static DocExtractionGenericException buildBucketException(
            GoogleBucket bucket, String googleMessage) {
        // Only a SOURCE bucket gets the source key. Any other type, including a null getType(),
        // takes the destination key, because SOURCE.equals(null) is false.
        if (GoogleBucket.BucketType.SOURCE.equals(bucket.getType())) {
            return new InvalidBucketException("error.google.test_connection.invalid_source_bucket_error",
                    googleMessage);
        }
        else {
            return new InvalidBucketException("error.google.test_connection.invalid_destination_bucket_error",
                    googleMessage);
        }
    }

    @Override
    public String getLocalizedErrorKey() {
        return localizedErrorKey;
    }

    @Override
    public String getGoogleMessage() {
        return googleMessage;
    }
}
