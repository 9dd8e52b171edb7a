/*
 * Reaction that persists reconciled field, snippet and table entries. activate requires exactly
 * three record-array arguments and converts each array into typed reconciliation entries. It then
 * passes the three lists to ReconciliationsWriteServiceFacade in one call. Its static converters
 * are also used by RecordReconcileSubmissionMetricsReaction, and it returns an empty dictionary
 * whether or not anything was stored.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.prediction.ReconciliationsWriteServiceFacade;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.reaction.ContextDependentReactionFunction;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;
import com.appiancorp.type.cdt.value.ReconciledTableMappedEntry;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StoreReconciliations implements ContextDependentReactionFunction {
  private static final String KEY = "docExtraction.storeReconciliations";

  private final ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade;

  public StoreReconciliations(ReconciliationsWriteServiceFacade reconciliationsWriteServiceFacade) {
    this.reconciliationsWriteServiceFacade = reconciliationsWriteServiceFacade;
  }

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public Value<ImmutableDictionary> activate(Value[] args, TalsatraScriptContext context) {
    // Any count other than three throws IllegalArgumentException before anything is stored.
    Preconditions.checkArgument(
        args.length == 3, "Unexpected number of parameters to " + KEY + ", got " + args.length + ", expected 3");
    Value<Record[]> fieldExtractionReconciliations = args[0];
    Value<Record[]> snippetReconciliations = args[1];
    Value<Record[]> tableReconciliations = args[2];
    // All three arguments must be non-null; if any is null nothing is written, unlike the metrics
    // reaction, which proceeds when at least one kind is present.
    if (Value.isNull(fieldExtractionReconciliations) || Value.isNull(snippetReconciliations) || Value.isNull(tableReconciliations)) {
      return ImmutableDictionary.emptyValue();
    }

    Record[] kvpRecords = fieldExtractionReconciliations.getValue();
    List<ReconciledPositionalEntry> kvpReconciliations = convertRecordsToPositionalEntries(kvpRecords);

    Record[] snippetRecords = snippetReconciliations.getValue();
    List<ReconciledPositionalEntry> snippetReconciliationEntries = convertRecordsToPositionalEntries(snippetRecords);

    Record[] tableRecords = tableReconciliations.getValue();
    List<ReconciledTableMappedEntry> tableReconciliationEntries = convertRecordsToTableMappedEntries(tableRecords);

    // The three lists are passed together in one call; for 2 field records, 3 snippet records and
    // 1 table record, the facade receives lists of sizes 2, 3 and 1.
    reconciliationsWriteServiceFacade.parseAndStoreReconciliations(kvpReconciliations, snippetReconciliationEntries, tableReconciliationEntries);
    return ImmutableDictionary.emptyValue();
  }

  /**
   * Keeps input order and length: each record is turned into a value of its own type and wrapped
   * as a positional entry, and a zero-length array gives an empty list.
   */
  public static List<ReconciledPositionalEntry> convertRecordsToPositionalEntries(Record[] records) {
    return Arrays.stream(records)
                 .map(record -> new ReconciledPositionalEntry(record.getType().valueOf(record)))
                 .collect(Collectors.toList());
  }

  /**
   * Same mapping as the positional converter, but wraps each record as a table mapped entry.
   */
  public static List<ReconciledTableMappedEntry> convertRecordsToTableMappedEntries(Record[] records) {
    return Arrays.stream(records)
                 .map(record -> new ReconciledTableMappedEntry(record.getType().valueOf(record)))
                 .collect(Collectors.toList());
  }
}
