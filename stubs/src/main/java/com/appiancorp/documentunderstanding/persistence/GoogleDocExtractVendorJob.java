// Stand-in for the host platform's persisted single-document Google job.
package com.appiancorp.documentunderstanding.persistence;

public class GoogleDocExtractVendorJob {
  private String googleJobId;
  private String sourceBucket;
  private String destinationBucket;
  private String externalFilename;
  private DocExtractJob job;

  public static Builder builder() {
    return new Builder();
  }

  public String getExternalFilename() {
    return externalFilename;
  }

  public void setJob(DocExtractJob job) {
    this.job = job;
  }

  public static final class Builder {
    private final GoogleDocExtractVendorJob vendorJob = new GoogleDocExtractVendorJob();

    public Builder setGoogleJobId(String googleJobId) {
      vendorJob.googleJobId = googleJobId;
      return this;
    }

    public Builder setSourceBucket(String sourceBucket) {
      vendorJob.sourceBucket = sourceBucket;
      return this;
    }

    public Builder setDestinationBucket(String destinationBucket) {
      vendorJob.destinationBucket = destinationBucket;
      return this;
    }

    public Builder setExternalFilename(String externalFilename) {
      vendorJob.externalFilename = externalFilename;
      return this;
    }

    public GoogleDocExtractVendorJob build() {
      return vendorJob;
    }
  }
}
