/*
 * Stores and reads document-extraction jobs, Google batches and Google input documents for the
 * service and job-info interfaces, using three DAOs fixed at construction. Every public method
 * runs in a Spring transaction and sends its DAO calls through logOnError, which logs a
 * HibernateException and rethrows it unchanged. Entity reads initialize lazy associations while
 * the session is open, so callers can read them after the transaction ends. Jobs are grouped into
 * batches through their Google input documents, and batch deletion depends on the statuses of
 * every job in the batch.
 */
package com.talsatra.documentunderstanding.queue;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.documentunderstanding.persistence.DocExtractBatch;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.DocExtractJobDao;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.GoogleBatchDao;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocument;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocumentDao;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to interact with DocExtractJob data.
 */
public class DocExtractJobServiceImpl implements DocExtractJobService, DocExtractionJobInfoProvider {

    private static final Logger LOG = Logger.getLogger(DocExtractJobServiceImpl.class);

    private final DocExtractJobDao docExtractJobDao;
    private final GoogleBatchDao googleBatchDao;
    private final GoogleInputDocumentDao googleInputDocDao;

    public DocExtractJobServiceImpl(final DocExtractJobDao docExtractJobDao, final GoogleBatchDao googleBatchDao,
            final GoogleInputDocumentDao googleInputDocDao) {
        this.docExtractJobDao = docExtractJobDao;
        this.googleBatchDao = googleBatchDao;
        this.googleInputDocDao = googleInputDocDao;
    }

    @Override
    @Transactional
    public DocExtractJob create(final DocExtractJob docExtractJob) {
        // These defaults overwrite whatever the caller set: version 1, zero fetch attempts,
        // IN_PROGRESS and the current wall-clock time. The insert then returns the generated key,
        // which is cast to Long and written back onto the same object the caller passed in.
        docExtractJob.setVersion(1);
        docExtractJob.setFetchAttempts(0);
        docExtractJob.setJobStatus(OcrOperationStatus.IN_PROGRESS);
        docExtractJob.setCreateTime(new Timestamp(System.currentTimeMillis()));
        final Long jobId = logOnError(() -> (Long) docExtractJobDao.create(docExtractJob));
        docExtractJob.setId(jobId);
        return docExtractJob;
    }

    /**
     * {@inheritDoc}
     * Note: This method is heavier in that it populates the raw results and the Google input document.
     */
    @Override
    @Transactional
    public DocExtractJob get(final Long id) throws DocExtractionGenericException {
        DocExtractJob job = logOnError(() -> {
            final DocExtractJob docExtractJob = docExtractJobDao.get(id);
            if (docExtractJob != null) {
                // Both associations are loaded inside the transaction because touching an
                // uninitialized Hibernate proxy after the session closes throws
                // LazyInitializationException.
                Hibernate.initialize(docExtractJob.getDocExtractRawResults());
                Hibernate.initialize(docExtractJob.getGoogleInputDocument());
            }
            return docExtractJob;
        });
        // Unlike tryGet, an unknown id is logged here and turned into
        // DocExtractionGenericException rather than returned as null.
        if (job == null) {
            LOG.error(String.format("Job (%d) does not exist", id));
            throw new DocExtractionGenericException(id);
        }

        return job;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Collection<DocExtractJob> getLazy(final Collection<Long> ids) {
        return logOnError(() -> {
            // The ids are copied into a HashSet, so duplicates are queried once and the result can
            // hold fewer jobs than the input had ids. Initialize acts on each job itself, not on
            // its raw results or input document.
            final List<DocExtractJob> docExtractJobs = docExtractJobDao.get(new HashSet<>(ids));
            docExtractJobs.forEach(Hibernate::initialize);
            return docExtractJobs;
        });
    }

    /**
     * {@inheritDoc}
     * Note: This method also initializes the batch of each job's Google input document.
     */
    @Override
    @Transactional
    public Collection<DocExtractJob> getEager(final Collection<Long> ids) {
        return logOnError(() -> {
            final List<DocExtractJob> docExtractJobs = docExtractJobDao.get(new HashSet<>(ids));
            // Only the batch behind each input document is loaded. Jobs with no input document are
            // skipped, so their batch stays unreachable after the session ends.
            docExtractJobs.forEach(job -> {
                if (job.getGoogleInputDocument() != null) {
                    Hibernate.initialize(job.getGoogleInputDocument().getBatch());
                }
            });
            return docExtractJobs;
        });
    }

    @Override
    @Transactional
    public DocExtractJob tryGet(final Long id) {
        return logOnError(() -> {
            // Returns null for an unknown id and loads only the raw results. The input document
            // stays lazy, unlike in get.
            final DocExtractJob docExtractJob = docExtractJobDao.get(id);
            if (docExtractJob != null) {
                Hibernate.initialize(docExtractJob.getDocExtractRawResults());
            }
            return docExtractJob;
        });
    }

    @Override
    @Transactional
    public DocExtractJob update(final DocExtractJob docExtractJob) {
        return logOnError(() -> {
            docExtractJobDao.update(docExtractJob);
            return docExtractJob;
        });
    }

    @Override
    @Transactional
    public void updateStatus(final Long id, final OcrOperationStatus status) {
        logOnError(() -> {
            docExtractJobDao.updateStatus(id, status);
        });
    }

    @Override
    @Transactional
    public Long getJobCreateTime(Long id) {
        return logOnError(() -> docExtractJobDao.getCreateTime(id));
    }

    @Override
    @Transactional
    public Long getBatchCreateTime(Long id) {
        return logOnError(() -> googleBatchDao.getCreateTime(id));
    }

    @Override
    @Transactional
    public DocExtractBatch createBatch(final DocExtractBatch batch) {
        // The pattern match admits only GoogleBatch. Any other subtype, or null (which fails
        // instanceof), reaches the UnsupportedOperationException below.
        if (batch instanceof GoogleBatch googleBatch) {
            logOnError(() -> {
                final Long batchId = (Long) googleBatchDao.create(googleBatch);
                googleBatch.setId(batchId);
            });
            return googleBatch;
        }
        throw new UnsupportedOperationException("Received a batch that is not a GoogleBatch");
    }

    @Override
    @Transactional
    public void updateDocExtractJobsWithGoogleBatch(final Collection<Long> jobIds, final Long batchId) {
        logOnError(() -> {
            // The DAO receives job ids, so the batch is recorded on those jobs' Google input
            // documents, not on the job rows.
            googleInputDocDao.addBatchToGoogleInputDocs(jobIds, batchId);
        });
    }

    @Override
    @Transactional
    public void deleteDocExtractJobsByInterpretedResultsDocIds(Collection<Long> interpretedResultsDocIdsToDelete) {
        logOnError(() -> {
            docExtractJobDao.deleteByInterpretedResultsDocId(interpretedResultsDocIdsToDelete);
        });
    }

    @Override
    @Transactional
    public void deleteGoogleBatchesByInterpretedResultsDocIds(Collection<Long> interpretedResultsDocIds) {
        logOnError(() -> {
            // Jobs with no input document or no batch contribute nothing. For each remaining
            // batch, allMatch checks all its jobs. For example, batch 7 with jobs in COMPLETE and
            // IN_PROGRESS is kept, while a batch whose job query returns an empty list passes,
            // because allMatch on an empty stream is true.
            List<DocExtractJob> docExtractJobs = docExtractJobDao.getJobsByInterpretedResultsDocId(interpretedResultsDocIds);

            // Only batches whose jobs have all finished (complete or errored) are deleted
            Set<Long> googleBatchIds = docExtractJobs.stream().filter(docExtractJob -> docExtractJob.getGoogleInputDocument() != null
                    && docExtractJob.getGoogleInputDocument().getBatch() != null)
                    .map(docExtractJob -> docExtractJob.getGoogleInputDocument().getBatch().getId()).filter(googleBatchId -> docExtractJobDao
                            .getJobsByBatchId(googleBatchId).stream().allMatch(
                                    docExtractJob -> OcrOperationStatus.COMPLETE.equals(docExtractJob.getJobStatus()) || OcrOperationStatus.ERROR
                                            .equals(docExtractJob.getJobStatus()))).collect(Collectors.toSet());

            googleBatchDao.delete(googleBatchIds);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void deleteAll() {
        // Jobs go first, then input documents, then batches, each in its own logOnError call. A
        // HibernateException in one step is rethrown and the later steps do not run.
        logOnError(docExtractJobDao::deleteAll);
        logOnError(googleInputDocDao::deleteAll);
        logOnError(googleBatchDao::deleteAll);
    }

    @Override
    @Transactional
    public List<DocExtractJob> listJobsByBatch(final long batchId) {
        return logOnError(() -> docExtractJobDao.getJobsByBatchId(batchId));
    }

    @Override
    @Transactional
    public Integer getInFlightBatchCount() {
        // The cutoff is now minus one day in epoch milliseconds. If now is 200,000,000 ms, the
        // cutoff is 200,000,000 − 86,400,000 = 113,600,000, and only not-done batches newer than
        // that are counted. This call skips logOnError, so its Hibernate failures propagate
        // without being logged.
        final Instant yesterdayInstant = Instant.now().minus(1, ChronoUnit.DAYS);
        final long yesterdayTimeLong = Timestamp.from(yesterdayInstant).getTime();
        return googleBatchDao.getNumberOfRecentAndNotDoneBatches(yesterdayTimeLong).intValue();
    }

    /**
     * Runs read-only and returns only the interpreted-results document id. A missing job throws
     * inside the lambda, and that exception is logged here, because logOnError logs only
     * HibernateException.
     */
    @Transactional(readOnly = true)
    public Long getInterpretedFile(final Long id) {
        return logOnError(() -> {
            final DocExtractJob docExtractJob = docExtractJobDao.get(id);
            if (docExtractJob == null) {
                LOG.error(String.format("Job (%d) does not exist", id));
                throw new DocExtractionGenericException(id);
            }
            return docExtractJob.getInterpretedResultsDocId();
        });
    }

    @Override
    @Transactional
    public void completeBatchById(final Long batchId) {
        logOnError(() -> {
            // Marks the batch done. The interface describes the in-flight count as covering only
            // batches not in DONE, so a batch completed here should stop being counted.
            googleBatchDao.setDone(batchId);
        });
    }

    @Override
    @Transactional
    public GoogleBatch getLatestBatchByVendorJobId(final String vendorJobId) {
        return logOnError(() -> googleBatchDao.getLatestByVendorJobId(vendorJobId));
    }

    @Override
    @Transactional
    public GoogleBatch getBatchById(final Long batchId) {
        return logOnError(() -> googleBatchDao.get(batchId));
    }

    @Override
    @Transactional(readOnly = true)
    public GoogleInputDocument getGoogleInputDocumentByJobId(final long jobId) {
        return logOnError(() -> googleInputDocDao.getGoogleInputDocumentByJobId(jobId));
    }

    /*
        Helper methods
     */

    private <T> T logOnError(Lambda<T> lambda) {
        // Only HibernateException is caught, logged and rethrown as the same instance. Any other
        // runtime exception passes through unlogged.
        try {
            return lambda.execute();
        } catch (HibernateException exception) {
            LOG.error("Failed to successfully query the Document Extraction entity", exception);
            throw exception;
        }
    }

    /**
     * Overload for calls with no result. Block lambdas without a return statement, such as the
     * update and delete calls above, resolve to VoidLambda because they cannot match Lambda<T>.
     */
    private void logOnError(VoidLambda functionToCall) {
        try {
            functionToCall.execute();
        } catch (HibernateException exception) {
            LOG.error("Failed to successfully query the Document Extraction entity", exception);
            throw exception;
        }
    }


    /**
     * Neither interface declares checked exceptions, so any code wrapped by logOnError can throw
     * only unchecked ones.
     */
    @FunctionalInterface
    private interface Lambda<T> {
        T execute();
    }

    @FunctionalInterface
    private interface VoidLambda {
        void execute();
    }
}
