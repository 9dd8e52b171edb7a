// Stand-in for the host's description of a file given to a remote smart-service execution: its document id.
package com.appiancorp.rss.client.model;

public class RemoteFileInformation {
  private Long documentId;

  public RemoteFileInformation documentId(Long documentId) {
    this.documentId = documentId;
    return this;
  }

  public Long getDocumentId() {
    return documentId;
  }

  public void setDocumentId(Long documentId) {
    this.documentId = documentId;
  }
}
