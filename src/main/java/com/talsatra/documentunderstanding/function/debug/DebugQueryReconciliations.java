/*
 * Reads stored reconciliation records for one CDT qualified name from the key-value, snippet and
 * table query services. It returns them in one map keyed by each service's index. Each query
 * helper wraps its service's rows into a single-entry dictionary through asIndexToListOfMap, and
 * debugEval merges the three. Key-value queries can be narrowed by an optional list of filter
 * keys, and table rows are fetched only while table learning is enabled.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.prediction.keyvalue.KvpQueryService;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetQueryService;
import com.talsatra.documentunderstanding.prediction.table.TableQueryService;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DebugQueryReconciliations extends AbstractDebugFunction {
    private static final String[] KEYWORDS = new String[] {"cdtQName", "filterKeys"};
    private static final String FN_NAME = "debugQueryReconciliations";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final KvpQueryService kvpQueryService;
    private final SnippetQueryService snippetQueryService;
    private final TableQueryService tableQueryService;
    private final DocumentExtractionFeatureToggles featureToggles;

    public DebugQueryReconciliations(
        KvpQueryService kvpQueryService,
        SnippetQueryService snippetQueryService,
        TableQueryService tableQueryService,
        DocumentExtractionFeatureToggles featureToggles) {
        this.kvpQueryService = kvpQueryService;
        this.snippetQueryService = snippetQueryService;
        this.tableQueryService = tableQueryService;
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
        // filterKeys stays null unless exactly two arguments are passed and the second is
        // non-null. The null is then passed on to the key-value service as is.
        List<String> filterKeys = null;
        if (value.length == 2 && !Value.isNull(value[1])) {
            filterKeys = Arrays.asList(Type.LIST_OF_STRING.castStorage(value[1], context));
        }

        ImmutableDictionary kvps = queryKvps(qName, filterKeys);
        ImmutableDictionary snippets = querySnippets(qName);
        ImmutableDictionary tables = queryTables(qName);

        // Merge order sets precedence: if two services share an index, tables overwrite key-value
        // pairs, which overwrite snippets.
        Map<String, Value> merged = new HashMap<>();
        merged.putAll(snippets);
        merged.putAll(kvps);
        merged.putAll(tables);

        return Type.MAP.valueOf(ImmutableDictionary.of(merged));
    }

    @Override
    protected boolean getFeatureToggleValue() {
        return featureToggles.isDebugFunctionEnabled();
    }

    private ImmutableDictionary queryKvps(String qName, List<String> filterKeys) {
        List<Map<String, String>> kvps = kvpQueryService.queryQName(qName, filterKeys);
        return asIndexToListOfMap(kvpQueryService.getIndex(), kvps);
    }

    private ImmutableDictionary querySnippets(String qName) {
        List<Map<String, String>> snippets = snippetQueryService.queryQName(qName);
        return asIndexToListOfMap(snippetQueryService.getIndex(), snippets);
    }

    /**
     * Tables are looked up by parent qualified name, unlike the other two services.
     */
    private ImmutableDictionary queryTables(String parentQName) {
        // With table learning off, the table index still appears in the result, mapped to an empty
        // list.
        List<Map<String, String>> tables = featureToggles.isTableLearningEnabled()
            ? tableQueryService.queryParentQName(parentQName) : ImmutableList.of();
        return asIndexToListOfMap(tableQueryService.getIndex(), tables);
    }

    /**
     * Turns each row's string pairs into a dictionary of Text values and places the list under the
     * given index. Example: two key-value rows give {index: [row1, row2]}, and no rows give
     * {index: []}.
     */
    private ImmutableDictionary asIndexToListOfMap(String index, List<Map<String, String>> results) {
        Value<ImmutableDictionary[]> value = Type.LIST_OF_MAP.valueOf(results.stream()
            .map(map -> ImmutableDictionary.of(map, Type.STRING::valueOf))
            .toArray(ImmutableDictionary[]::new));
        return ImmutableDictionary.of(index, value);
    }

}
