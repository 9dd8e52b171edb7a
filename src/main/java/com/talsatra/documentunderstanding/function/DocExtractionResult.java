/*
 * Public expression function that returns the populated data value of a document extraction. It
 * takes an extraction id, a target type number, an optional confidence threshold given as a
 * percentage and an optional structured-document flag. Arguments are validated and cast, and the
 * threshold is turned into a fraction. The work is then delegated to
 * DocumentUnderstandingService.getPopulatedValue. The success metric is recorded only after the
 * service returns, so a call that throws is never counted as a success.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.Constants;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.EvaluationEnvironmentType;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.PublicFunction;
import com.appiancorp.core.expr.fn.ResourceBoundCategory;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.portable.common.Session;

import java.util.Set;

public class DocExtractionResult extends PublicFunction {
  public static final String FN_NAME = "docExtractionResult";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Keyword names in positional order; the last two are optional, as check(value, 2, 4) allows.
   */
  private static final String[] KEYWORDS = {
      "DocExtractionId",
      "typeNumber",
      "confidenceThreshold",
      "isStructuredDoc"};

  private final transient DocumentUnderstandingService documentUnderstandingService;

  public DocExtractionResult(DocumentUnderstandingService documentUnderstandingService) {
    this.documentUnderstandingService = documentUnderstandingService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 2, 4);

    Integer docExtractionId = Type.INTEGER.castStorage(value[0], context);
    // A null here means the argument could not be cast to an integer, so the call stops before the
    // service is reached.
    if (docExtractionId == null) {
      throw new ScriptException("\"DocExtractionId\" must be a valid integer.");
    }
    Integer typeNumber = Type.INTEGER.castStorage(value[1], context);
    if (typeNumber == null) {
      throw new ScriptException("\"typeNumber\" must be a valid integer.");
    }
    long typeNumberLong = typeNumber.longValue();
    Double confidenceThreshold = getValidConfidenceThreshold(value, context);
    boolean useStructuredInfo = false;
    // The flag is read only when a fourth argument is present and non-null; otherwise structured
    // info stays false.
    if (value.length == 4 && !value[3].isNull()) {
      useStructuredInfo = Type.BOOLEAN.castStorage(value[3], context).equals(Constants.BOOLEAN_TRUE);
    }

    // longValue truncates the 0–1 fraction, so this metric records 0 for any threshold below 100%
    // (0.85 becomes 0) and 1 only at the maximum.
    ProductMetricsAggregatedDataCollector.recordData(
        "documentExtraction.execution.docExtractionResult.confidence.value", confidenceThreshold.longValue());
    Value populatedCdt = documentUnderstandingService.getPopulatedValue(
        docExtractionId,
        typeNumberLong,
        confidenceThreshold,
        useStructuredInfo);
    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.docExtractionResult.success");

    return populatedCdt;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.IO;
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  /**
   * Turns the optional percentage into a fraction clamped to [0, 1]. For example, 85 gives 0.85,
   * 150 gives 1.0 and -5 gives 0.0. A missing third argument, null or NaN all give 0.0. Either a
   * default metric or a custom-value metric is recorded, never both.
   */
  protected Double getValidConfidenceThreshold(Value[] value, Session context) {
    if (value.length < 3) {
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.docExtractionResult.confidence.default");
      return 0.0;
    }
    Double designerEnteredConfidence = Type.DOUBLE.castStorage(value[2], context);
    Double returnConfidence =
        designerEnteredConfidence == null || designerEnteredConfidence.isNaN()
            ? 0.0
            : Math.max(0.0, Math.min(1.0, designerEnteredConfidence / 100.0));
    ProductMetricsAggregatedDataCollector.recordData(
        "documentExtraction.execution.docExtractionResult.confidence.customValue", returnConfidence.longValue());
    return returnConfidence;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Calls in the environment types this set excludes are not supported.
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
