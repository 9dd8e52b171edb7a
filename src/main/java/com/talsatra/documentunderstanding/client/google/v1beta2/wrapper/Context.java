/*
 * Pairs a URI with a page number. An unset page number reads as zero.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class Context {
  private String uri;
  private int pageNumber;

  public String getUri() {
    return uri;
  }

  public int getPageNumber() {
    return pageNumber;
  }
}
