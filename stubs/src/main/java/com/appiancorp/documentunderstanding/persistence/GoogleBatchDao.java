// Stand-in for the host platform's Google batch DAO: batches kept in memory.
package com.appiancorp.documentunderstanding.persistence;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GoogleBatchDao {
  private final Map<Long, GoogleBatch> batches = new ConcurrentHashMap<>();
  private final AtomicLong batchIds = new AtomicLong();

  public Long create(GoogleBatch batch) {
    batch.setId(batchIds.incrementAndGet());
    batches.put(batch.getId(), batch);
    return batch.getId();
  }

  public GoogleBatch get(Long id) {
    return id == null ? null : batches.get(id);
  }

  /** The batch's creation time in epoch milliseconds, or null when there is no such batch. */
  public Long getCreateTime(Long id) {
    GoogleBatch batch = get(id);
    return batch == null || batch.getCreateTime() == null ? null : batch.getCreateTime().getTime();
  }

  public void delete(Set<Long> ids) {
    ids.forEach(batches::remove);
  }

  public void deleteAll() {
    batches.clear();
  }

  /** How many batches are not done and were created at or after the time (epoch milliseconds). */
  public Long getNumberOfRecentAndNotDoneBatches(long sinceMillis) {
    return batches.values().stream()
        .filter(batch -> !batch.getDone() && batch.getCreateTime() != null && batch.getCreateTime().getTime() >= sinceMillis)
        .count();
  }

  public void setDone(Long id) {
    GoogleBatch batch = get(id);
    if (batch != null) {
      batch.setDone(true);
    }
  }

  /** The most recently created batch of the vendor operation, or null. */
  public GoogleBatch getLatestByVendorJobId(String vendorJobId) {
    return batches.values().stream()
        .filter(batch -> Objects.equals(vendorJobId, batch.getGoogleJobId()))
        .max(Comparator.comparing(GoogleBatch::getId))
        .orElse(null);
  }
}
