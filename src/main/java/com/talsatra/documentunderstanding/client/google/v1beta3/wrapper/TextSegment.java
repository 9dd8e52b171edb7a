/*
 * Marks a span of text by its start and end index.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class TextSegment {
  private Integer startIndex;
  private int endIndex;

  public int getStartIndex() {
    // A segment with no start and an end of 5 reads as 0 to 5.
    return startIndex == null ? 0 : startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }
}
