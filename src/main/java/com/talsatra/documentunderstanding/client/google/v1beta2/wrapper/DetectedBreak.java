/*
 * Holds the type of a detected break as a raw string.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class DetectedBreak {
  private String type;

  public String getType() {
    return type;
  }
}
