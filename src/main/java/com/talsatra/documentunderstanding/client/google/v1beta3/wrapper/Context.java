/*
 * Pairs a URI with a page number; an unset page number reads as 0.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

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
