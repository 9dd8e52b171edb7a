/*
 * Takes three arrays of reconciliation records (key-value, snippet and table) and converts them
 * with the StoreReconciliations converters. The converted entries are written through the
 * reconciliations write facade. forceUpdates is then called, and the string SUCCESS is returned.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.function.StoreReconciliations;
import com.talsatra.documentunderstanding.prediction.ReconciliationsWriteServiceFacade;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;
import com.appiancorp.type.cdt.value.ReconciledTableMappedEntry;

import java.util.List;

public final class DebugStoreReconciliations extends AbstractDebugFunction {

    private static final String[] KEYWORDS = new String[]{ "reconciliations" };
    private static final String FN_NAME = "debugStoreReconciliations";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade;
    private final DocumentExtractionFeatureToggles featureToggles;

    public DebugStoreReconciliations(ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade,
                                     DocumentExtractionFeatureToggles featureToggles) {
        this.reconciliationsWriteServiceFacade = reconciliationsWriteServiceFacade;
        this.featureToggles = featureToggles;
    }

    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Id getFnId() {
        return FN_ID;
    }

    public Value debugEval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        // Three positional arguments are read: index 0 holds key-value records, index 1 snippet
        // records and index 2 table records.
        nullCheck(value, 3, 3);
        // The raw value is cast directly, so an argument not held as a Record array raises
        // ClassCastException instead of a ScriptException.
        com.appiancorp.core.data.Record[] kvpRecords = (com.appiancorp.core.data.Record[])value[0].getValue();
        List<ReconciledPositionalEntry> kvpReconciliations = StoreReconciliations.convertRecordsToPositionalEntries(kvpRecords);

        com.appiancorp.core.data.Record[] snippetRecords = (com.appiancorp.core.data.Record[])value[1].getValue();
        // Snippets reuse the same positional-entry converter as key-value pairs.
        List<ReconciledPositionalEntry> snippetReconciliations = StoreReconciliations.convertRecordsToPositionalEntries(snippetRecords);

        com.appiancorp.core.data.Record[] tableRecords = (com.appiancorp.core.data.Record[])value[2].getValue();
        // Table records use a separate converter that produces table-mapped entries instead of
        // positional ones.
        List<ReconciledTableMappedEntry> tableReconciliations = StoreReconciliations.convertRecordsToTableMappedEntries(tableRecords);

        this.reconciliationsWriteServiceFacade.parseAndStoreReconciliations(
                kvpReconciliations,
                snippetReconciliations,
                tableReconciliations
        );
        // forceUpdates runs only after all three lists have been handed to the facade in the call
        // above.
        this.reconciliationsWriteServiceFacade.forceUpdates();
        // SUCCESS is returned whenever neither facade call throws; no result from the facade is
        // checked.
        return Type.STRING.valueOf("SUCCESS");
    }

    /**
     * Gated by the debug-function toggle.
     */
    protected boolean getFeatureToggleValue() {
        return featureToggles.isDebugFunctionEnabled();
    }
}
