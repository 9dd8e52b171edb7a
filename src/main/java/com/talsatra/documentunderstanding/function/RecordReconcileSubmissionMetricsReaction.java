/*
 * Reaction that hands a reconciliation submission to a product metrics recorder: the vendor
 * string, the prediction documents, and the reconciled field, snippet, classification and table
 * entries. activate checks the argument count and returns early when there is nothing to record.
 * Otherwise it converts each reconciliation array into a list and passes everything to one of two
 * recorders, chosen by the last argument. It always returns an empty dictionary, so callers get no
 * data back.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.prediction.metrics.AiSkillProductMetricsRecorder;
import com.talsatra.documentunderstanding.prediction.metrics.ReconcileProductMetricsRecorder;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.reaction.ReactionFunction;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecordReconcileSubmissionMetricsReaction implements ReactionFunction {
  /**
   * Returned by getKey and quoted in the argument-count error message.
   */
  private static final String KEY = "docExtraction.recordReconcileMetrics";

  private final ReconcileProductMetricsRecorder reconcileProductMetricsRecorder;
  private final AiSkillProductMetricsRecorder aiSkillProductMetricsRecorder;

  public RecordReconcileSubmissionMetricsReaction(ReconcileProductMetricsRecorder reconcileProductMetricsRecorder,
                                                  AiSkillProductMetricsRecorder aiSkillProductMetricsRecorder) {
    this.reconcileProductMetricsRecorder = reconcileProductMetricsRecorder;
    this.aiSkillProductMetricsRecorder = aiSkillProductMetricsRecorder;
  }

  @Override
  public String getKey() {
    return KEY;
  }

  /**
   * @param args expects exactly 7 arguments; 0th and 1st args should be non-null and 2 - 5 args should not all be null
   * @return ImmutableDictionary#emptyValue
   */
  @Override
  public Value activate(Value[] args) {
    // Any count other than seven throws IllegalArgumentException before any argument is read.
    Preconditions.checkArgument(
            args.length == 7,
            "Unexpected number of parameters to " + KEY + ", got " + args.length + ", expected 7");

    Value vendorNameValue = args[0];
    Value predictionServiceDocuments = args[1];
    Value fieldExtractionReconciliations = args[2];
    Value snippetReconciliations = args[3];
    Value classificationReconciliations = args[4];
    Value tableReconciliations = args[5];

    // Arguments 2 to 5 are the four reconciliation kinds, and one non-null kind is enough to
    // proceed; for example, if only table reconciliations are present, metrics are still recorded
    // with the other three lists empty.
    boolean allReconciliationsAreNull = Value.isNull(args[2]) && Value.isNull(args[3])
            && Value.isNull(args[4]) && Value.isNull(args[5]);
    // Without the vendor ID, the prediction documents or at least one reconciliation kind, nothing
    // is recorded and neither recorder is called.
    if (Value.isNull(vendorNameValue) || Value.isNull(predictionServiceDocuments) || allReconciliationsAreNull) {
      return ImmutableDictionary.emptyValue();
    }

    // The vendor is read directly as a String, and the prediction documents as an array of
    // dictionaries.
    String vendor = (String)vendorNameValue.getValue();
    List<ImmutableDictionary> predictionDocuments = Arrays.asList((ImmutableDictionary[])predictionServiceDocuments.getValue());
    // Each null reconciliation kind becomes an empty list, so the recorders always receive four
    // non-null lists.
    List<ReconciledPositionalEntry> kvpReconciliations = Value.isNull(fieldExtractionReconciliations) ? Collections.emptyList()
            : getRecords(fieldExtractionReconciliations);
    List<ReconciledPositionalEntry> snippetReconciliationEntries = Value.isNull(snippetReconciliations) ? Collections.emptyList()
            : StoreReconciliations.convertRecordsToPositionalEntries((Record[])snippetReconciliations.getValue());
    List<ImmutableDictionary> classificationReconciliationEntries = Value.isNull(classificationReconciliations) ? Collections.emptyList()
            : Arrays.asList((ImmutableDictionary[])classificationReconciliations.getValue());
    List<ImmutableDictionary> tableReconciliationEntries = Value.isNull(tableReconciliations) ? Collections.emptyList()
            : Arrays.asList((ImmutableDictionary[])tableReconciliations.getValue());
    // Index 6 selects the recorder: true sends the data to the AI skill recorder, false to the
    // reconcile recorder.
    boolean isAiSkill = args[6].booleanValue();

    if (isAiSkill) {
      aiSkillProductMetricsRecorder.recordReconcileMetrics(vendor,
              predictionDocuments,
              kvpReconciliations,
              snippetReconciliationEntries,
              classificationReconciliationEntries,
              tableReconciliationEntries);
    } else {
      reconcileProductMetricsRecorder.recordReconcileMetrics(vendor,
              predictionDocuments,
              kvpReconciliations,
              snippetReconciliationEntries,
              classificationReconciliationEntries,
              tableReconciliationEntries);
    }

    return ImmutableDictionary.emptyValue();
  }

  /**
   * Field extraction reconciliations typed as variant or list of variant yield an empty list
   * instead of being cast to a Record array; other types go through the shared converter in
   * StoreReconciliations.
   */
  private List<ReconciledPositionalEntry> getRecords(Value fieldExtractionReconciliations) {
    if (fieldExtractionReconciliations.getType().isVariantOrListOfVariant()) {
      return Collections.emptyList();
    }
    return StoreReconciliations.convertRecordsToPositionalEntries((Record[])fieldExtractionReconciliations.getValue());
  }
}
