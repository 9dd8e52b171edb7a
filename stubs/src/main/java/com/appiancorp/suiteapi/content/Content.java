// Stand-in for the host platform's content item (a document or a folder): id, uuid, name, parent
// folder, type (ContentConstants.TYPE_*), size in bytes, timestamps and visibility flags.
package com.appiancorp.suiteapi.content;

import java.sql.Timestamp;

public abstract class Content {
  private final Integer type;
  private Long id;
  private String uuid;
  private String name;
  private Long parent;
  private Integer size;
  private Timestamp createdTimestamp;
  private Timestamp updatedTimestamp;
  private int visibility = ~0;

  protected Content(Integer type) {
    this.type = type;
  }

  public Integer getType() {
    return type;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public Integer getSize() {
    return size;
  }

  public void setSize(Integer size) {
    this.size = size;
  }

  public Timestamp getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setCreatedTimestamp(Timestamp createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public Timestamp getUpdatedTimestamp() {
    return updatedTimestamp;
  }

  public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
    this.updatedTimestamp = updatedTimestamp;
  }

  public int getVisibility() {
    return visibility;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  /** Clears the given visibility flags. */
  public void removeVisibility(int flags) {
    this.visibility &= ~flags;
  }
}
