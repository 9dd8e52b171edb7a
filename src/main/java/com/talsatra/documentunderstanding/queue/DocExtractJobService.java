package com.talsatra.documentunderstanding.queue;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocument;

import java.util.Collection;
import java.util.List;

public interface DocExtractJobService {

    /**
     * Creates a single DocExtractJob in the database.
     *
     * @param docExtractJob DocExtractJob to be created in database
     * @return the DocExtractJob that was passed in after adding generated ID from database
     */
    DocExtractJob create(DocExtractJob docExtractJob);

    /**
     * Retrieve the DocExtractJob by id
     *
     * @param id Id of the DocExtractJob being retrieved
     * @return A DocExtractJob with its raw results and Google input document initialized
     * @throws com.talsatra.documentunderstanding.exception.DocExtractionException if the job is not found
     * Note: This method is heavier in that it populates these collections. You will pay for the hibernate cost
     * in exchange for using this DocExtractJob after the transaction/session boundary.
     */
    DocExtractJob get(Long id) throws DocExtractionException;

    /**
     * Get all jobs by an iterable of IDs
     *
     * @param ids IDs of the jobs requested
     * @return all jobs identified by the given IDs
     */
    Collection<DocExtractJob> getLazy(Collection<Long> ids);

    /**
     * Get all jobs by an iterable of IDs
     *
     * @param ids IDs of the jobs requested
     * @return all jobs identified by the given IDs
     */
    Collection<DocExtractJob> getEager(Collection<Long> ids);

    /**
     * Retrieve the DocExtractJob by id
     *
     * @param id Id of the DocExtractJob being retrieved
     * @return A DocExtractJob with its raw results initialized. Null is returned
     * if the ID is invalid
     * Note: This method is heavier in that it populates the raw results. You will pay for the hibernate cost
     * in exchange for using this DocExtractJob after the transaction/session boundary.
     */
    DocExtractJob tryGet(Long id);

    /**
     * Update the DocExtractJob
     *
     * @param docExtractJob DocExtractJob to be updated in the database
     * @return the DocExtractJob that was passed in.
     */
    DocExtractJob update(DocExtractJob docExtractJob);

    /**
     * Update the DocExtractJob
     *
     * @param id     the ID of the job to update
     * @param status the JobStatus value to set on the job
     */
    void updateStatus(Long id, OcrOperationStatus status);

    Long getBatchCreateTime(Long id);

    /**
     * Get the createTime of a DocExtractJob.
     *
     * @param id Id of the DocExtractJob
     * @return the createTime of the DocExtractJob
     */
    Long getJobCreateTime(Long id);

    DocExtractBatch createBatch(DocExtractBatch batch);

    void updateDocExtractJobsWithGoogleBatch(Collection<Long> jobIds, Long batchId);

    void deleteDocExtractJobsByInterpretedResultsDocIds(Collection<Long> interpretedResultsDocIdsToDelete);

    void deleteGoogleBatchesByInterpretedResultsDocIds(Collection<Long> interpretedResultsDocIds);

    /**
     * Delete all jobs, Google input documents and Google batches.
     */
    void deleteAll();

    List<DocExtractJob> listJobsByBatch(long batchId);

    /**
     * Counts the Google Batches which are not yet in a DONE state and are younger than 24 hours.
     *
     * @return a count of all the in-flight batches.
     */
    Integer getInFlightBatchCount();

    /**
     * Mark a batch as completed in the database.
     *
     * @param batchId of the batch to be completed
     */
    void completeBatchById(Long batchId);

    GoogleBatch getLatestBatchByVendorJobId(String vendorJobId);

    GoogleBatch getBatchById(Long batchId);

    /**
     * This helper method gets the GoogleInputDocument associated with a given DocExtractJobId
     *
     * @param jobId job id associated with the GoogleInputDocument.
     * @return A googleInputDocument associated with a given DocExtractJobId
     */
    GoogleInputDocument getGoogleInputDocumentByJobId(long jobId);
}
