/*
 * Wraps one content string, which reads as null when unset.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

/** Skeleton class for wrapping an image; only its content is kept. */
public class Image {
  private String content;

  public String getContent() {
    return content;
  }
}
