// Stand-in for the host platform's job DAO: jobs kept in memory; saving a job also saves its Google input document.
package com.appiancorp.documentunderstanding.persistence;

import com.talsatra.documentunderstanding.OcrOperationStatus;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class DocExtractJobDao {
  private final Map<Long, DocExtractJob> jobs = new ConcurrentHashMap<>();
  private final AtomicLong jobIds = new AtomicLong();
  private final AtomicLong inputDocumentIds = new AtomicLong();

  public Long create(DocExtractJob job) {
    job.setId(jobIds.incrementAndGet());
    save(job);
    return job.getId();
  }

  public void update(DocExtractJob job) {
    if (job.getId() == null || !jobs.containsKey(job.getId())) {
      throw new IllegalArgumentException("No document extraction job " + job.getId() + " to update");
    }
    save(job);
  }

  private void save(DocExtractJob job) {
    GoogleInputDocument inputDocument = job.getGoogleInputDocument();
    if (inputDocument != null && inputDocument.getId() == null) {
      inputDocument.setId(inputDocumentIds.incrementAndGet());
    }
    jobs.put(job.getId(), job);
  }

  public DocExtractJob get(Long id) {
    return id == null ? null : jobs.get(id);
  }

  /** The jobs that exist among the ids. */
  public List<DocExtractJob> get(Set<Long> ids) {
    return ids.stream().map(jobs::get).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public void updateStatus(Long id, OcrOperationStatus status) {
    jobs.computeIfPresent(id, (key, job) -> {
      job.setJobStatus(status);
      return job;
    });
  }

  /** The job's creation time in epoch milliseconds, or null when there is no such job. */
  public Long getCreateTime(Long id) {
    DocExtractJob job = get(id);
    return job == null || job.getCreateTime() == null ? null : job.getCreateTime().getTime();
  }

  public List<DocExtractJob> getJobsByInterpretedResultsDocId(Collection<Long> interpretedResultsDocIds) {
    Set<Long> docIds = new HashSet<>(interpretedResultsDocIds);
    return jobs.values().stream().filter(job -> docIds.contains(job.getInterpretedResultsDocId()))
        .collect(Collectors.toList());
  }

  public void deleteByInterpretedResultsDocId(Collection<Long> interpretedResultsDocIds) {
    getJobsByInterpretedResultsDocId(interpretedResultsDocIds).forEach(job -> jobs.remove(job.getId()));
  }

  /** The jobs whose Google input document belongs to the batch. */
  public List<DocExtractJob> getJobsByBatchId(long batchId) {
    return jobs.values().stream().filter(job -> job.getGoogleInputDocument() != null
        && job.getGoogleInputDocument().getBatch() != null
        && Objects.equals(job.getGoogleInputDocument().getBatch().getId(), batchId))
        .collect(Collectors.toList());
  }

  public void deleteAll() {
    jobs.clear();
  }

  Collection<DocExtractJob> getAll() {
    return jobs.values();
  }
}
