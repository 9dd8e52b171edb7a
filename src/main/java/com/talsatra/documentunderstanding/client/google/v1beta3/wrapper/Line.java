/*
 * Represents a line of text only by its Layout.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class Line {
  private Layout layout;

  public Layout getLayout() {
    return layout;
  }
}
