/*
 * Expression reaction that takes a start and an end timestamp and reports the distance between
 * them to the injected metrics collector as a mapping re-evaluation time. The collector is the
 * only state held. Each activation stands alone and always answers with a success dictionary.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.metrics.DocExtractReconcileMetricsCollector;
import com.appiancorp.core.data.DefaultSession;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.expr.exceptions.ParameterCountException;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.reaction.ReactionFunction;
import com.appiancorp.core.type.Cast;
import com.appiancorp.object.action.ReturnDictionary;

public class DocExtractReconcileMetricsReaction implements ReactionFunction {

  private final DocExtractReconcileMetricsCollector docExtractReconcileMetricsCollector;
  /**
   * Key returned by getKey, under which this reaction is looked up.
   */
  private static final String DOCEXTRACT_RECONCILE_REACTION = "docextract_reconcile_metrics_reaction";

  public DocExtractReconcileMetricsReaction(
      final DocExtractReconcileMetricsCollector docExtractReconcileMetricsCollector) {
    this.docExtractReconcileMetricsCollector = docExtractReconcileMetricsCollector;
  }

  @Override
  public String getKey() {
    return DOCEXTRACT_RECONCILE_REACTION;
  }

  @Override
  public Value activate(Value[] args) {
    // Exactly two arguments are required, start first and end second; any other count throws
    // ParameterCountException.
    ParameterCountException.check(args, 2, 2);

    final TimestampWithTimezone start = Type.TIMESTAMP_WITH_TZ
        .castStorage(args[0], DefaultSession.getDefaultSession());
    final TimestampWithTimezone end = Type.TIMESTAMP_WITH_TZ
        .castStorage(args[1], DefaultSession.getDefaultSession());

    final long javaStart = Cast.toJavaTimestamp(start.getTimestamp());
    final long javaEnd = Cast.toJavaTimestamp(end.getTimestamp());
    // Math.abs makes argument order irrelevant: a start of 5000 and an end of 2000 give 3000, the
    // same as the reverse.
    final long elapsed = Math.abs(javaEnd - javaStart);

    docExtractReconcileMetricsCollector.recordMappingReevalTime(elapsed);

    // Success is returned whatever was recorded; no failure result is produced here.
    return ReturnDictionary.returnSuccess(Value.TRUE);
  }
}
