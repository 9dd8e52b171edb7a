// Stand-in for the host platform's Google input document DAO: the input documents are those of the in-memory jobs.
package com.appiancorp.documentunderstanding.persistence;

import java.util.Collection;

public class GoogleInputDocumentDao {
  private final DocExtractJobDao jobDao;
  private final GoogleBatchDao batchDao;

  public GoogleInputDocumentDao(DocExtractJobDao jobDao, GoogleBatchDao batchDao) {
    this.jobDao = jobDao;
    this.batchDao = batchDao;
  }

  /** Links the input document of each job to the batch. */
  public void addBatchToGoogleInputDocs(Collection<Long> jobIds, Long batchId) {
    GoogleBatch batch = batchDao.get(batchId);
    if (batch == null) {
      throw new IllegalArgumentException("No Google batch " + batchId);
    }
    for (Long jobId : jobIds) {
      GoogleInputDocument inputDocument = getGoogleInputDocumentByJobId(jobId);
      if (inputDocument != null) {
        inputDocument.setBatch(batch);
      }
    }
  }

  public GoogleInputDocument getGoogleInputDocumentByJobId(long jobId) {
    DocExtractJob job = jobDao.get(jobId);
    return job == null ? null : job.getGoogleInputDocument();
  }

  public void deleteAll() {
    jobDao.getAll().forEach(job -> job.setGoogleInputDocument(null));
  }
}
