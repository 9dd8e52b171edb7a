/*
 * Lists the text segments an anchor covers; the list starts empty instead of null.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

import java.util.ArrayList;
import java.util.List;

public class TextAnchor {

  private List<TextSegment> textSegments = new ArrayList<>();

  public List<TextSegment> getTextSegments() {
    return textSegments;
  }

}
