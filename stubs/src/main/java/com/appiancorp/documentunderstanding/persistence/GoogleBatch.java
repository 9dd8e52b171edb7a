// Stand-in for the host platform's persisted Google batch (one vendor operation over many input documents).
package com.appiancorp.documentunderstanding.persistence;

import java.sql.Timestamp;

public class GoogleBatch extends DocExtractBatch {
  private String googleJobId;
  private String sourceBucket;
  private String destinationBucket;
  private volatile boolean done;
  private Timestamp createTime;

  public static Builder builder() {
    return new Builder();
  }

  public String getGoogleJobId() {
    return googleJobId;
  }

  public String getSourceBucket() {
    return sourceBucket;
  }

  public String getDestinationBucket() {
    return destinationBucket;
  }

  public boolean getDone() {
    return done;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  public Timestamp getCreateTime() {
    return createTime;
  }

  public static final class Builder {
    private final GoogleBatch batch = new GoogleBatch();

    public Builder setGoogleJobId(String googleJobId) {
      batch.googleJobId = googleJobId;
      return this;
    }

    public Builder setSourceBucket(String sourceBucket) {
      batch.sourceBucket = sourceBucket;
      return this;
    }

    public Builder setDestinationBucket(String destinationBucket) {
      batch.destinationBucket = destinationBucket;
      return this;
    }

    public Builder setDone(boolean done) {
      batch.done = done;
      return this;
    }

    public Builder setCreateTime(Timestamp createTime) {
      batch.createTime = createTime;
      return this;
    }

    public GoogleBatch build() {
      return batch;
    }
  }
}
