/*
 * Creates a synthetic extraction job with vendor DEBUG that points at an existing source document
 * and an interpreted-results document, stores it as COMPLETE and returns its id. debugEval builds
 * the job, persists it through DocExtractJobService, then updates its status, in that order.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;

public final class DebugInjectResults extends AbstractDebugFunction {
    private static final String[] KEYWORDS = new String[] {"talsatraDocId", "interpretedDocId"};
    private static final String FN_NAME = "debugInjectResults";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final DocExtractJobService jobService;
    private final DocumentExtractionFeatureToggles featureToggles;

    public DebugInjectResults(DocExtractJobService jobService, DocumentExtractionFeatureToggles featureToggles) {
        this.jobService = jobService;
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
        // Both arguments are checked before either is read. Each is cast to an integer and widened
        // to a long id.
        nullCheck(value, 2, 2);
        long talsatraDocId = Type.INTEGER.castStorage(value[0], context).intValue();
        long interpretedDocId = Type.INTEGER.castStorage(value[1], context).intValue();
        DocExtractJob docExtractJob = DocExtractJob.builder()
                .setTalsatraDocId(talsatraDocId)
                .setInterpretedResultsDocId(interpretedDocId)
                .setVendor(Vendor.DEBUG).build();

        // The job is created first with whatever status the builder gave it, then moved to
        // COMPLETE by a second update on the same object. That object's id is read afterwards and
        // narrowed to int for the return value.
        jobService.create(docExtractJob);
        docExtractJob.setJobStatus(OcrOperationStatus.COMPLETE);
        jobService.update(docExtractJob);
        return Type.INTEGER.valueOf((int) docExtractJob.getId().longValue());

    }

    @Override
    protected boolean getFeatureToggleValue() {
        return featureToggles.isDebugFunctionEnabled();
    }

}
