package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

/**
 * Detected break at the end of a {@link Token}.
 */
public class DetectedBreak {

  private String type;

  public String getType() { return type; }
  
}
