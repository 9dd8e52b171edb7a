/*
 * Holds a storage bucket's name and whether it serves as the source or the destination bucket.
 */
package com.talsatra.documentunderstanding.client.google;

public class GoogleBucket {
  public enum BucketType {
    SOURCE,
    DESTINATION
  }

  private String name;
  private BucketType type;

  public GoogleBucket(String name, BucketType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return this.name;
  }

  public BucketType getType() {
    return this.type;
  }
}
