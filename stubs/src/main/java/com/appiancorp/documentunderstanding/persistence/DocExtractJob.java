// Stand-in for the host platform's persisted document extraction job.
package com.appiancorp.documentunderstanding.persistence;

import com.talsatra.documentunderstanding.OcrOperationStatus;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

public class DocExtractJob {
  private volatile Long id;
  private Long talsatraDocId;
  private Vendor vendor;
  private GoogleDocExtractVendorJob googleDocExtractVendorJob;
  private volatile GoogleInputDocument googleInputDocument;
  private volatile Long interpretedResultsDocId;
  private volatile OcrOperationStatus jobStatus;
  private volatile int version;
  private volatile int fetchAttempts;
  private volatile Timestamp createTime;
  private volatile Set<DocExtractRawResults> docExtractRawResults = new HashSet<>();

  public static Builder builder() {
    return new Builder();
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getTalsatraDocId() {
    return talsatraDocId;
  }

  public Vendor getVendor() {
    return vendor;
  }

  public GoogleDocExtractVendorJob getGoogleDocExtractVendorJob() {
    return googleDocExtractVendorJob;
  }

  public GoogleInputDocument getGoogleInputDocument() {
    return googleInputDocument;
  }

  public void setGoogleInputDocument(GoogleInputDocument googleInputDocument) {
    this.googleInputDocument = googleInputDocument;
  }

  public Long getInterpretedResultsDocId() {
    return interpretedResultsDocId;
  }

  public void setInterpretedResultsDocId(Long interpretedResultsDocId) {
    this.interpretedResultsDocId = interpretedResultsDocId;
  }

  public OcrOperationStatus getJobStatus() {
    return jobStatus;
  }

  public void setJobStatus(OcrOperationStatus jobStatus) {
    this.jobStatus = jobStatus;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getFetchAttempts() {
    return fetchAttempts;
  }

  public void setFetchAttempts(int fetchAttempts) {
    this.fetchAttempts = fetchAttempts;
  }

  public Timestamp getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Timestamp createTime) {
    this.createTime = createTime;
  }

  public Set<DocExtractRawResults> getDocExtractRawResults() {
    return docExtractRawResults;
  }

  public void setDocExtractRawResults(Set<DocExtractRawResults> docExtractRawResults) {
    this.docExtractRawResults = docExtractRawResults;
  }

  public static final class Builder {
    private final DocExtractJob job = new DocExtractJob();

    public Builder setTalsatraDocId(Long talsatraDocId) {
      job.talsatraDocId = talsatraDocId;
      return this;
    }

    public Builder setVendor(Vendor vendor) {
      job.vendor = vendor;
      return this;
    }

    public Builder setGoogleDocExtractVendorJob(GoogleDocExtractVendorJob vendorJob) {
      job.googleDocExtractVendorJob = vendorJob;
      return this;
    }

    public Builder setInterpretedResultsDocId(Long interpretedResultsDocId) {
      job.interpretedResultsDocId = interpretedResultsDocId;
      return this;
    }

    public DocExtractJob build() {
      return job;
    }
  }
}
