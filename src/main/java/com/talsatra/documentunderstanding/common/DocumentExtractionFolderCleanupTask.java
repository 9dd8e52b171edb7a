/*
 * Periodic job that trims the document extraction folder. Each run first deletes documents older
 * than the maximum age, then measures the folder size again. If the size is still at or above the
 * maximum, it deletes the oldest documents until the remaining size is at or below the reduced
 * size. Every deletion removes the content items first and then the batch and job rows tied to
 * those document ids. Folder lookups and queries run through SecurityEscalator as admin. Gauges
 * record the folder size and the counts deleted by each pass.
 */
package com.talsatra.documentunderstanding.common;

import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.appiancorp.common.query.Criteria;
import com.appiancorp.common.query.TypedValueQuery;
import com.appiancorp.content.CleanupFolderTimerTask;
import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.expr.fn.ref.Devariant;
import com.appiancorp.expr.server.fn.object.ObjectPropertyName;
import com.appiancorp.object.TalsatraObjectSelection;
import com.appiancorp.object.TalsatraObjectService;
import com.appiancorp.object.selector.Select;
import com.appiancorp.object.selector.SelectContents;
import com.appiancorp.object.selector.SelectId;
import com.appiancorp.security.auth.SecurityEscalator;
import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.common.ResultPage;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.util.TypedValues;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * TimerTask that deletes documents from the document extraction folder
 * if the size of the folder exceeds a threshold or if documents are older than some certain age.
 * Handles failures gracefully, it only logs an error message.
 */
public final class DocumentExtractionFolderCleanupTask extends CleanupFolderTimerTask {
    private static final Logger LOG = Logger.getLogger(DocumentExtractionFolderCleanupTask.class.getName());
    /**
     * Page size for walking the folder's children in the size pass.
     */
    private static final int DOC_EXTRACT_CLEANUP_BATCH_SIZE = 1000;
    private static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    private final Supplier<ContentService> contentServiceSupplier;
    private final long maxAgeMs;
    private final long maxFolderSize;
    private final long reducedFolderSize;
    private final long cleanupPeriodMs;
    private final DocumentExtractionFolder folder;
    private final SecurityEscalator securityEscalator;
    private final DocExtractJobService docExtractJobService;
    private final DocExtractStorageMetricsCollector metricsCollector;
    private final TalsatraObjectService aos;

    public DocumentExtractionFolderCleanupTask(Supplier<ContentService> contentServiceSupplier,
            DocumentExtractionFolder folder, DocumentExtractionFolderConfiguration configuration,
            SecurityEscalator securityEscalator, DocExtractJobService docExtractJobService,
            DocExtractStorageMetricsCollector metricsCollector, TalsatraObjectService aos) {
        this.contentServiceSupplier = contentServiceSupplier;
        this.maxFolderSize = configuration.getMaxDocumentExtractionFolderSize();
        this.maxAgeMs = configuration.getMaxDocumentAge();
        this.folder = folder;
        this.securityEscalator = securityEscalator;
        this.docExtractJobService = docExtractJobService;
        this.metricsCollector =  metricsCollector;
        // The clamp stops the target from ever exceeding the trigger. For example, a reduced size
        // of 12 GiB with a maximum of 10 GiB gives a target of 10 GiB.
        this.reducedFolderSize = Math.min(configuration.getDocumentExtractionReducedFolderSize(), maxFolderSize);
        this.cleanupPeriodMs = configuration.getCleanupIntervalTimeMs();
        this.aos = aos;
    }

    public long getCleanupPeriodMs() {
        return cleanupPeriodMs;
    }

    public boolean enabled() {
        // True when either pass has a positive limit; a zero or negative maxAgeMs and
        // maxFolderSize together turn the task off.
        return deleteOldDocuments() || deleteDocumentsWhenSizeExceeded();
    }

    public void run() {
        try {
            ContentService adminCs = securityEscalator.runAsAdmin(contentServiceSupplier::get);
            Optional<Long> folderIdOptional = securityEscalator.runAsAdmin(folder::getIdIfExists);
            // A folder that was never created means there is nothing to clean, so the run ends
            // without recording any metrics.
            if (!folderIdOptional.isPresent()) {
                return;
            }
            Long folderId = folderIdOptional.get();
            long folderSizeBytes = getFolderSizeBytes(folderId);

            // Integer division truncates the size, so a 1.5 MiB folder is reported as 1.
            long folderSizeMegabytes = folderSizeBytes / BYTES_PER_MEGABYTE;
            metricsCollector.recordSizeOfDocumentFolder(folderSizeMegabytes);

            long now = System.currentTimeMillis();
            Long[] idsToDelete = getOldIdsToDelete(now, folderId);
            removeJobResultFromContentAndDatabase(adminCs, idsToDelete);
            // When the age pass is off, this still records 0.
            metricsCollector.recordNumberOfDeletedJobsByAge(idsToDelete.length);

            // The size is measured again so that the size pass only sees what the age pass left
            // behind.
            folderSizeBytes = getFolderSizeBytes(folderId);
            // With a non-positive maximum this is always true, but the helper then returns an
            // empty array and the gauge records 0.
            if (folderSizeBytes >= maxFolderSize) {
                idsToDelete = getIdsToDeleteWhenFolderTooBig(folderId, adminCs, folderSizeBytes);

                removeJobResultFromContentAndDatabase(adminCs, idsToDelete);
                metricsCollector.recordNumberOfDeletedJobsByFileSize(idsToDelete.length);
            } else {
                metricsCollector.recordNumberOfDeletedJobsByFileSize(0);
            }
        }  catch (Exception e) {
            // Any exception ends the run here, so a failure in the age pass also skips the size
            // pass, and the error is only logged.
            LOG.error("Exception in cleanup document extraction folder", e);
        }
    }

    private Long[] getIdsToDeleteWhenFolderTooBig(Long folderId, ContentService adminCs, long folderSizeBytes) throws InvalidContentException, InvalidTypeMaskException {
        if (!deleteDocumentsWhenSizeExceeded()) {
            return new Long[0];
        }
        // Fetches the child count used to bound the paging loop.
        int totalChildren = adminCs.getNumberOfChildren(folderId, ContentConstants.TYPE_DOCUMENT);
        List<Long> idsToDelete = new ArrayList<>();
        // page through the folder's documents, oldest first, until the folder would be down to the reduced size
        for (int i = 0; i < totalChildren; i += DOC_EXTRACT_CLEANUP_BATCH_SIZE) {
            Content[] children = (Content[]) adminCs.getChildrenPaging(
                    folderId,
                    ContentFilter.DOCUMENTS,
                    0,
                    i,
                    DOC_EXTRACT_CLEANUP_BATCH_SIZE,
                    ContentConstants.COLUMN_CREATED_TIMESTAMP,
                    Constants.SORT_ORDER_ASCENDING).getResults();
            for (int j = 0; j < children.length; j++) {
                // Checks before each deletion. For example, 10.5 GiB with a target of 8 GiB and 1
                // GiB oldest documents goes 10.5, 9.5, 8.5, 7.5, picking three ids before 7.5
                // meets the target.
                if (folderSizeBytes <= reducedFolderSize) {
                    return idsToDelete.toArray(new Long[0]);
                } else {
                    folderSizeBytes -= children[j].getSize();
                    idsToDelete.add(children[j].getId());
                }
            }
        }
        // Reached when every page is used up before the target is met; all collected ids are then
        // returned.
        return idsToDelete.toArray(new Long[0]);
    }

    private long getFolderSizeBytes(final Long folderId) {
        Select query =  SelectId.buildIdReference(TalsatraTypeLong.FOLDER, folderId);
        // Reads the folder's SIZE_AS_FLOAT property as admin and takes the first result. It
        // expects the folder id to resolve to a row.
        Dictionary[] aosQueryResults = (Dictionary[]) securityEscalator.runAsAdmin(() -> aos.select(query))
                .getAll(ObjectPropertyName.SIZE_AS_FLOAT).getResultPage().getResults();
        Double sizeInBytes = (Double) aosQueryResults[0].get(ObjectPropertyName.SIZE_AS_FLOAT.getParameterName()).getValue();
        // The value is truncated to whole bytes.
        return sizeInBytes.longValue();
    }

    private Long[] getOldIdsToDelete(long now, final Long folderId) {
        if (!deleteOldDocuments()) {
            return new Long[0];
        }
        // Documents created at or before this instant count as old. With the 30-day default, that
        // means anything created at least 30 days ago.
        Timestamp timestampThreshold = new Timestamp(now - maxAgeMs);
        Criteria isOldEnough = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.lte(
                ObjectPropertyName.CREATED_AT.getParameterName(),
                TypedValues.tvTimestamp(timestampThreshold)
        );
        Criteria isDocument = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(
                ObjectPropertyName.TYPE_ID.getParameterName(),
                TypedValues.tvInteger(TalsatraTypeLong.DOCUMENT)
        );
        Criteria criteria = TypedValueQuery.TypedValueBuilder.LogicalOp.and(
                isOldEnough, isDocument
        );
        // Only direct contents of the folder that match both filters are returned.
        ResultPage resultPage = securityEscalator.runAsAdmin(() -> aos.select(criteria, new SelectContents(TalsatraTypeLong.FOLDER, folderId))
                        .getAll().getResultPage());
        Dictionary[] results = (Dictionary[]) resultPage.getResults();
        // Each id arrives wrapped as an integer value, so it is unwrapped with Devariant and
        // widened to long.
        return Arrays.stream(results).map(doc -> (long) (int) Devariant.devariant(doc.get("id")).getValue()).toArray(Long[]::new);
    }

    private boolean deleteOldDocuments() {
        return maxAgeMs > 0;
    }

    private boolean deleteDocumentsWhenSizeExceeded() {
        return maxFolderSize > 0;
    }

    private void removeJobResultFromContentAndDatabase(ContentService adminCs, Long[] idsToDelete) throws InvalidContentException, HasChildrenException, PrivilegeException {
        // A null or empty array skips both the content and the database deletes.
        if (idsToDelete != null && idsToDelete.length > 0) {
            // Content is deleted before the database rows, so if the content delete throws, the
            // job rows stay in place.
            adminCs.delete(idsToDelete, false);
            deleteDocExtractJobsInDb(Arrays.asList(idsToDelete));
        }
    }

    private void deleteDocExtractJobsInDb(Collection<Long> docIds) {
        securityEscalator.runAsAdmin(() -> {
            // Batch rows for these document ids are removed before the job rows.
            docExtractJobService.deleteGoogleBatchesByInterpretedResultsDocIds(docIds);
            docExtractJobService.deleteDocExtractJobsByInterpretedResultsDocIds(docIds);
        });
    }
}
