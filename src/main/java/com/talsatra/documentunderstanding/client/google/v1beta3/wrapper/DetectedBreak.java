/*
 * Wraps a single break type string, which reads as null when unset.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class DetectedBreak {
  private String type;

  public String getType() {
    return type;
  }
}
