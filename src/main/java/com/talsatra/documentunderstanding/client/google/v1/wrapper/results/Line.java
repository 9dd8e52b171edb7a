/*
 * Wraps the layout of one detected line of text.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

public class Line {

  private Layout layout;

  public Layout getLayout() {
    return layout;
  }
  
}
