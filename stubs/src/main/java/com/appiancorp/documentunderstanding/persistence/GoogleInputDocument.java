// Stand-in for the host platform's persisted Google input document: a job's uploaded file and its batch.
package com.appiancorp.documentunderstanding.persistence;

public class GoogleInputDocument {
  private Long id;
  private String externalFilename;
  private DocExtractJob job;
  private volatile GoogleBatch batch;

  public static Builder builder() {
    return new Builder();
  }

  public Long getId() {
    return id;
  }

  void setId(Long id) {
    this.id = id;
  }

  public String getExternalFilename() {
    return externalFilename;
  }

  public GoogleBatch getBatch() {
    return batch;
  }

  public void setBatch(GoogleBatch batch) {
    this.batch = batch;
  }

  public static final class Builder {
    private final GoogleInputDocument document = new GoogleInputDocument();

    public Builder setExternalFilename(String externalFilename) {
      document.externalFilename = externalFilename;
      return this;
    }

    public Builder setJob(DocExtractJob job) {
      document.job = job;
      return this;
    }

    public GoogleInputDocument build() {
      return document;
    }
  }
}
