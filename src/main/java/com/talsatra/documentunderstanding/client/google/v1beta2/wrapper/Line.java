/*
 * Holds a single text line, described only by its layout.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class Line {
  private Layout layout;

  public Layout getLayout() {
    return layout;
  }
}
