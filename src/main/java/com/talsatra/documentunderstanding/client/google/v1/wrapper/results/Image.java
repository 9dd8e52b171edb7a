/*
 * Holds rendered image content as a single string.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

/**
 * Rendered image contents
 */
public class Image {
  private String content;
  
  public String getContent(){
    return content;
  }
}
