/*
 * Gives a segment's start and end index; a null start reads as 0, and an unset end is also 0.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

public class TextSegment {

  private Integer startIndex;

  private int endIndex;

  public int getStartIndex() {
    return startIndex == null ? 0 : startIndex.intValue();
  }

  public int getEndIndex() {
    return endIndex;
  }

}
