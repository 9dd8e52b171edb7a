// Stand-in for the host platform's persisted link from a job to one raw vendor result document.
package com.appiancorp.documentunderstanding.persistence;

import java.util.Objects;

public class DocExtractRawResults {
  private DocExtractJob docExtractJob;
  private Long rawDocId;

  public static Builder builder() {
    return new Builder();
  }

  public Long getRawDocId() {
    return rawDocId;
  }

  /** One row per job and raw document. */
  @Override
  public boolean equals(Object o) {
    return o instanceof DocExtractRawResults other && docExtractJob == other.docExtractJob
        && Objects.equals(rawDocId, other.rawDocId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(docExtractJob), rawDocId);
  }

  public static final class Builder {
    private final DocExtractRawResults rawResults = new DocExtractRawResults();

    public Builder setDocExtractJob(DocExtractJob docExtractJob) {
      rawResults.docExtractJob = docExtractJob;
      return this;
    }

    public Builder setRawDocId(Long rawDocId) {
      rawResults.rawDocId = rawDocId;
      return this;
    }

    public DocExtractRawResults build() {
      return rawResults;
    }
  }
}
