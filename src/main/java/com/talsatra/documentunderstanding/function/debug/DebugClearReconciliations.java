/*
 * Clears stored reconciliation data for one CDT qualified name from up to three delete services
 * (key-value pairs, snippets, tables) and reports, per service index, what happened. A boolean
 * argument selects each service. debugEval first marks all three indexes SKIPPED, then calls
 * deleteAll on each selected service and marks it SUCCESS. Clearing tables also requires the
 * table-learning toggle. getFeatureToggleValue hands the debug-function toggle to the base class.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingDeleteService;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public final class DebugClearReconciliations extends AbstractDebugFunction {

    /**
     * Argument order matters: debugEval reads cdtQName from value[0] and the three clear flags
     * from value[1] to value[3] by position.
     */
    private static final String[] KEYWORDS = new String[] {"cdtQName", "clearKvps", "clearSnippets", "clearTables"};
    private static final String FN_NAME = "debugClearReconciliations";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final DocumentUnderstandingDeleteService kvpDeleteService;
    private final DocumentUnderstandingDeleteService snippetDeleteService;
    private final DocumentUnderstandingDeleteService tableDeleteService;
    private final DocumentExtractionFeatureToggles featureToggles;

    public DebugClearReconciliations(DocumentUnderstandingDeleteService kvpDeleteService,
            DocumentUnderstandingDeleteService snippetDeleteService,
            DocumentUnderstandingDeleteService tableDeleteService,
            DocumentExtractionFeatureToggles featureToggles) {
        this.kvpDeleteService = kvpDeleteService;
        this.snippetDeleteService = snippetDeleteService;
        this.tableDeleteService = tableDeleteService;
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
        Preconditions.checkNotNull(value[0], "The cdtQName cannot be null");
        String qName = Type.STRING.castStorage(value[0], context);
        // If two services return the same index, they share one key and the later put wins.
        Map<String, String> statusByIndex = new HashMap<>();
        statusByIndex.put(kvpDeleteService.getIndex(), "SKIPPED");
        statusByIndex.put(snippetDeleteService.getIndex(), "SKIPPED");
        statusByIndex.put(tableDeleteService.getIndex(), "SKIPPED");

        // A flag that is absent, null or false leaves that index SKIPPED. If deleteAll throws, the
        // exception escapes and no status map is returned.
        if (value.length >= 2 && value[1] != null && value[1].booleanValue()) {
            kvpDeleteService.deleteAll(qName);
            statusByIndex.put(kvpDeleteService.getIndex(), "SUCCESS");
        }
        if (value.length >= 3 && value[2] != null && value[2].booleanValue()) {
            snippetDeleteService.deleteAll(qName);
            statusByIndex.put(snippetDeleteService.getIndex(), "SUCCESS");
        }
        // Even with clearTables true, tables stay SKIPPED while table learning is off. Example:
        // flags (true, false, true) with the toggle off give kvp SUCCESS, snippet SKIPPED and
        // table SKIPPED.
        if (featureToggles.isTableLearningEnabled() && value.length >= 4 && value[3] != null && value[3].booleanValue()) {
            tableDeleteService.deleteAll(qName);
            statusByIndex.put(tableDeleteService.getIndex(), "SUCCESS");
        }

        return Type.MAP.valueOf(ImmutableDictionary.of(statusByIndex, Type.STRING::valueOf));
    }

    @Override
    protected boolean getFeatureToggleValue() {
        return featureToggles.isDebugFunctionEnabled();
    }
}
