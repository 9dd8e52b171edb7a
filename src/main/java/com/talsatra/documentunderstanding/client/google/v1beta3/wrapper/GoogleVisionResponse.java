/*
 * Holds a processed document: its URI, MIME type, full text, pages, entities, shard info and an
 * error status.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.ArrayList;
import java.util.List;

public class GoogleVisionResponse {
  private String uri;
  private String mimeType;
  private String text;
  private List<Page> pages;
  private List<Entity> entities;
  private ShardInfo shardInfo;
  /**
   * The same Status type whose message, code and status GoogleOperationException copies.
   */
  private Status error;

  public GoogleVisionResponse() {
    // Both lists start empty, so they read as empty rather than null when nothing fills them.
    pages = new ArrayList<>();
    entities = new ArrayList<>();
  }

  public String getUri() {
    return uri;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getText() {
    return text;
  }

  public List<Page> getPages() {
    return pages;
  }

  public List<Entity> getEntities() {
    return entities;
  }

  public ShardInfo getShardInfo() {
    return shardInfo;
  }

  public Status getError() {
    return error;
  }
}
