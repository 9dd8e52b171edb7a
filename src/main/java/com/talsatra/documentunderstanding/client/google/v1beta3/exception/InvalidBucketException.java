/*
 * Builds a credentials-coded exception that names either the source or the destination bucket,
 * carrying a localized message key and the message Google returned. The constructor is private, so
 * every instance comes from the static factory, which picks one of the two keys from the bucket's
 * type.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.exception;

import com.talsatra.documentunderstanding.client.google.GoogleBucket;
import com.talsatra.documentunderstanding.client.google.GoogleGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

/**
 * Provides a more detailed message when one of the provided buckets is invalid/inaccessible with
 * the credentials provided.
 */
public final class InvalidBucketException extends GoogleGenericException {

  private String localizedErrorKey;
  private String googleMessage;

  private InvalidBucketException(String localizedErrorKey, String googleMessage) {
    // The parent gets a null cause; only the key and message are kept here.
    super(ErrorCode.DOC_EXTRACT_CREDENTIALS, null);
    this.localizedErrorKey = localizedErrorKey;
    this.googleMessage = googleMessage;
  }

  public static DocExtractionGenericException buildBucketException(
      GoogleBucket bucket, String googleMessage) {
    // Any type other than SOURCE, including a null type, gets the destination key.
    if (GoogleBucket.BucketType.SOURCE.equals(bucket.getType())) {
      return new InvalidBucketException(
          "error.google.test_connection.invalid_source_bucket_error", googleMessage);
    }
    return new InvalidBucketException(
        "error.google.test_connection.invalid_destination_bucket_error", googleMessage);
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
