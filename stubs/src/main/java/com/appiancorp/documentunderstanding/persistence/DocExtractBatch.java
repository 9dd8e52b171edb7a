// Stand-in for the host platform's persisted vendor batch (base of GoogleBatch).
package com.appiancorp.documentunderstanding.persistence;

public abstract class DocExtractBatch {
  private Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
