/*
 * Builds a nested dictionary describing one stored extraction job. It holds the job's own fields
 * and, for Google vendors, its input document and batch. It also holds size, timestamp and
 * extension metadata for the job's source document, its interpreted-results document and each
 * raw-result document. debugEval loads the job through DocExtractJobService, then calls the
 * private helpers, each of which yields one entry under a fixed key. Document lookups go through
 * the content service adapter, and a failed lookup is reported inside that document's entry rather
 * than aborting the whole call.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.appiancorp.core.Constants;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.portable.common.Session;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.DocExtractRawResults;
import com.appiancorp.documentunderstanding.persistence.GoogleBatch;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocument;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.base.Preconditions;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A debugging function for basic visibility into document extraction job metadata stored in Talsatra.
 * Note: this will not return metadata from Google, only data stored in Talsatra.
 */
public final class DebugGetJobMetadata  extends AbstractDebugFunction {
    private static final String[] KEYWORDS = new String[] {"jobId",};
    private static final String FN_NAME = "debugGetJobMetadata";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * SizeInBytes through FileExtension, together with DOC_ID, are the per-document fields written
     * by getDocMetadata. The remaining keys name top-level sections or fields of the input-doc and
     * batch sections.
     */
    private static final String SIZE_IN_BYTES_KEY = "SizeInBytes";
    private static final String FETCH_SUCCEEDED_KEY = "FetchSucceeded";
    private static final String CREATED_TIME_STAMP_KEY = "CreatedTimeStamp";
    private static final String UPDATED_TIME_KEY = "UpdatedTimeStamp";
    private static final String FILE_EXTENSION_KEY = "FileExtension";
    private static final String TALSATRA_DOC_KEY = "talsatraDoc";
    private static final String INTERPRETED_DOC_KEY = "interpretedDoc";
    private static final String RAW_RESULT_DOCS_KEY = "rawResultDocs";
    private static final String TALSATRA_JOB_KEY = "talsatraJob";
    private static final String INPUT_DOC_KEY = "inputDoc";
    private static final String BATCH_KEY = "batch";
    private static final String GOOGLE_BATCH_ID_KEY = "batchId";
    private static final String EXTERNAL_FILENAME_KEY = "externalFilename";
    private static final String INPUT_DOC_ID_KEY = "inputDocId";
    private static final String DOC_ID =  "docId";

    private final DocExtractJobService docExtractJobService;
    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    private final DocumentExtractionFeatureToggles featureToggles;

    public DebugGetJobMetadata(
        DocExtractJobService docExtractJobService,
        DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
        DocumentExtractionFeatureToggles featureToggles
    ) {
        this.docExtractJobService = docExtractJobService;
        this.contentServiceAdapter = contentServiceAdapter;
        this.featureToggles = featureToggles;
    }

    @Override
    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Id getFnId() {
        return FN_ID;
    }

    @Override
    public Value debugEval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        Preconditions.checkNotNull(value[0], "The jobId cannot be null");
        // The id is read as an integer and widened to long, so job ids are handled within int
        // range.
        long jobId =  Type.INTEGER.castStorage(value[0], context).intValue();
        final Session session = context.getSession();

        DocExtractJob job = null;
        // On a lookup failure the function returns a plain Text message instead of a dictionary,
        // so callers must handle both result types.
        try {
            job = docExtractJobService.get(jobId);
        } catch (DocExtractionException e) {
            return Type.STRING.valueOf(
                "Error fetching job metadata. The job might not exist or you do not have access to it. Check the logs for more information."
            );
        }

        // uses LinkedHashMap to preserve key ordering
        final Map<String, Value> jobMetadata;
        Map<String, Value> fields = new LinkedHashMap<>();
        // Raw-result ids are gathered up front; a job with none yields an empty rawResultDocs
        // dictionary.
        Long [] rawResultDocIds = job.getDocExtractRawResults().stream()
            .map(DocExtractRawResults::getRawDocId).toArray(Long[]::new);
        Vendor vendor = job.getVendor();
        Long talsatraDocId = job.getTalsatraDocId();
        Long interpretedResultsDocId = job.getInterpretedResultsDocId();

        // job metadata
        jobMetadata = getJobMetadata(job);
        fields.put(TALSATRA_JOB_KEY, Value.valueOf(session, ImmutableDictionary.of(jobMetadata)));

        // Only the three Google vendors get inputDoc and batch sections. For any other vendor,
        // such as DEBUG jobs, those keys are absent.
        if (Vendor.GOOGLE.equals(vendor) || Vendor.GOOGLE_V1BETA3.equals(vendor) || Vendor.GOOGLE_V1.equals(vendor)) {
            // The input document is fetched by job id, and its batch is read once and reused for
            // the batch section below.
            GoogleInputDocument inputDocument = docExtractJobService.getGoogleInputDocumentByJobId(jobId);
            final GoogleBatch batch = inputDocument.getBatch();

            // input doc and batch metadata (a job still waiting in the pending queue has no batch yet)
            final Map<String, Value> inputDocMetadata = getInputDocMetadata(inputDocument);
            fields.put(INPUT_DOC_KEY, Value.valueOf(session, ImmutableDictionary.of(inputDocMetadata)));
            if (batch != null) {
                fields.put(BATCH_KEY, Value.valueOf(session, ImmutableDictionary.of(getBatchMetadata(batch))));
            }
        }

        // talsatra doc
        fields.put(TALSATRA_DOC_KEY, getDocMetadata(talsatraDocId, session));

        // interpreted result
        fields.put(INTERPRETED_DOC_KEY, getDocMetadata(interpretedResultsDocId, session));

        // raw result docs
        fields.put(RAW_RESULT_DOCS_KEY, getRawResultsValueMap(session, rawResultDocIds));

        return Value.valueOf(session, ImmutableDictionary.of(fields));
    }

    // Basic job metadata
    private Map<String, Value> getJobMetadata(DocExtractJob job) {
        Map<String, Value> jobMetadata = new LinkedHashMap<>();
        // Ids are narrowed to int to fit INTEGER values, and the vendor, status and create time
        // are stored as their text forms.
        jobMetadata.put("id", Type.INTEGER.valueOf(job.getId().intValue()));
        jobMetadata.put("vendor", Type.STRING.valueOf(job.getVendor().name()));
        jobMetadata.put("version", Type.INTEGER.valueOf(job.getVersion()));
        jobMetadata.put("jobStatus", Type.STRING.valueOf(job.getJobStatus().value()));
        jobMetadata.put("fetchAttempts", Type.INTEGER.valueOf(job.getFetchAttempts()));
        jobMetadata.put("createTime", Type.STRING.valueOf(job.getCreateTime().toString()));
        return jobMetadata;
    }

    // Google input doc metadata
    private Map<String, Value> getInputDocMetadata(GoogleInputDocument inputDocument) {
        final Map<String, Value> googleInputDoc = new LinkedHashMap<>();
        final long inputDocId = inputDocument.getId();
        final String externalFilename = inputDocument.getExternalFilename();
        googleInputDoc.put(INPUT_DOC_ID_KEY, Type.INTEGER.valueOf((int) inputDocId));
        // The batch id is included only once the input document has been assigned a batch.
        if (inputDocument.getBatch() != null) {
            googleInputDoc.put(GOOGLE_BATCH_ID_KEY, Type.INTEGER.valueOf(inputDocument.getBatch().getId().intValue()));
        }
        googleInputDoc.put(EXTERNAL_FILENAME_KEY, Type.STRING.valueOf(externalFilename));
        return googleInputDoc;
    }

    // Google batch metadata
    private Map<String, Value> getBatchMetadata(GoogleBatch batch) {
        final Map<String, Value> googleBatch = new LinkedHashMap<>();
        final long batchId = batch.getId();
        final String googleJobId = batch.getGoogleJobId();
        final String sourceBucket = batch.getSourceBucket();
        final String destinationBucket = batch.getDestinationBucket();
        final Timestamp batchCreateTime = batch.getCreateTime();
        final boolean done = batch.getDone();
        googleBatch.put("googleJobId", Type.STRING.valueOf(googleJobId));
        googleBatch.put(GOOGLE_BATCH_ID_KEY, Type.INTEGER.valueOf((int) batchId));
        googleBatch.put("googleSourceBucket", Type.STRING.valueOf(sourceBucket));
        googleBatch.put("googleDestinationBucket", Type.STRING.valueOf(destinationBucket));
        // String.valueOf turns a null create time into the text null instead of failing.
        googleBatch.put("createTime", Type.STRING.valueOf(String.valueOf(batchCreateTime)));
        // The Java boolean is mapped to the platform's boolean constants before wrapping.
        googleBatch.put("done", Type.BOOLEAN.valueOf(done ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
        return googleBatch;
    }

    /**
     * Maps each raw-result document id, as its decimal string, to that document's metadata; for
     * example, ids 42 and 57 give keys 42 and 57. Repeated ids collapse into one key.
     */
    private Value getRawResultsValueMap(Session session, Long[] rawResultDocIds) {
        final Map<String, Value> rawResults = new LinkedHashMap<>();
        for (long rawResultDocId : rawResultDocIds) {
            rawResults.put(
                String.valueOf(rawResultDocId),
                getDocMetadata(rawResultDocId, session)
            );
        }
        return Value.valueOf(session, ImmutableDictionary.of(rawResults));
    }

    /**
     * Builds one document's entry. Every getter and the intValue conversion run before the first
     * put, so a fetch or attribute failure leaves only FetchSucceeded, set to false.
     */
    private Value getDocMetadata(Long documentIdToFetch, Session session) {
        final Map<String, Value> fields = new LinkedHashMap<>();

        try {
            Document fetchedDocument = contentServiceAdapter.getDocument(documentIdToFetch);
            //append file metadata to map;
            final int docSize = fetchedDocument.getSize();
            final String createdTimeStamp = String.valueOf(fetchedDocument.getCreatedTimestamp());
            final String updatedTimeStamp = String.valueOf(fetchedDocument.getUpdatedTimestamp());
            final String fileExtension = fetchedDocument.getExtension();

            fields.put(DOC_ID, Type.INTEGER.valueOf(documentIdToFetch.intValue()));
            fields.put(SIZE_IN_BYTES_KEY, Type.INTEGER.valueOf(docSize));
            fields.put(CREATED_TIME_STAMP_KEY, Type.STRING.valueOf(createdTimeStamp));
            fields.put(UPDATED_TIME_KEY, Type.STRING.valueOf(updatedTimeStamp));
            fields.put(FILE_EXTENSION_KEY, Type.STRING.valueOf(fileExtension));
            fields.put(FETCH_SUCCEEDED_KEY, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
        } catch (NullPointerException | InvalidDocumentAttributesException | PermissionsException | InvalidTalsatraDocumentException e) {
            fields.put(FETCH_SUCCEEDED_KEY, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
        }

        return Value.valueOf(session, ImmutableDictionary.of(fields));
    }

    /**
     * Supplies the debug-function toggle to the base class.
     */
    @Override
    protected boolean getFeatureToggleValue() {
        return featureToggles.isDebugFunctionEnabled();
    }

}
