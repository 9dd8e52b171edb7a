/*
 * Lists the text segments an element points to; the list starts empty, so it reads as empty, not
 * null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.ArrayList;
import java.util.List;

public class TextAnchor {
  private List<TextSegment> textSegments;

  public TextAnchor() {
    textSegments = new ArrayList<>();
  }

  public List<TextSegment> getTextSegments() {
    return textSegments;
  }
}
