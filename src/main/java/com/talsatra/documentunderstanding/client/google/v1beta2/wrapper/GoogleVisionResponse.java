/*
 * Holds a top-level processing result: source URI, MIME type, full text, pages, entities, shard
 * information and an error status. Pages and entities start as empty lists, so iterating them
 * needs no null check. The error and shard information have no default and may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

import java.util.ArrayList;
import java.util.List;

public class GoogleVisionResponse{
  private String uri;
  private String mimeType;
  private String text;
  private List<Page> pages = new ArrayList<>();
  private List<Entity> entities = new ArrayList<>();
  private ShardInfo shardInfo;
  private Status error;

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
