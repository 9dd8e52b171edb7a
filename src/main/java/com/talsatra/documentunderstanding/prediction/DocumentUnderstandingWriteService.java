package com.talsatra.documentunderstanding.prediction;

import java.util.List;

/**
 * Writing service interface that can write to an index
 *
 * @param <T> type of the stored entries
 */
public interface DocumentUnderstandingWriteService<T> extends DocumentUnderstandingDeleteService {

    /**
     * Store reconciliations in Elastic Search in the given index
     *
     * @param reconciliations       List of entries to store
     */
    void storeReconciliations(final List<T> reconciliations);

    /**
     * Force updates (If there are any pending updates) so it is committed to ES
     */
    void forceUpdates();

}
