package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

/**
 * Optional context about the Entities in the document
 */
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
