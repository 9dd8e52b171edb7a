/*
 * Holds one range of text by start and end index. A missing start index reads as zero.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class TextSegment {
  private Integer startIndex;
  private int endIndex;

  public int getStartIndex() {
    return startIndex == null ? 0 : startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }
}
