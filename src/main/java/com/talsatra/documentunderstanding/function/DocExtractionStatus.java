/*
 * Public expression function that looks up the OCR operation status of a document extraction by id
 * and returns it as text. The single id argument is cast and passed to
 * DocumentUnderstandingService.getOcrOperationStatus. Before returning the status's value string,
 * it records a general success metric and a second metric keyed by the status's metricValue.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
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

import java.util.Set;

public class DocExtractionStatus extends PublicFunction {
  public static final String FN_NAME = "docExtractionStatus";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] KEYWORDS = {"DocExtractionId"};

  private final transient DocumentUnderstandingService documentUnderstandingService;

  public DocExtractionStatus(DocumentUnderstandingService documentUnderstandingService) {
    this.documentUnderstandingService = documentUnderstandingService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Exactly one argument, the extraction id, is accepted.
    check(value, 1, 1);

    Integer docExtractionId = Type.INTEGER.castStorage(value[0], context);
    // A null cast result means the argument was not a usable integer; this is rejected before any
    // service lookup.
    if (docExtractionId == null) {
      throw new ScriptException("\"docExtractionId\" must be a valid integer.");
    }
    OcrOperationStatus operationStatus = documentUnderstandingService.getOcrOperationStatus(docExtractionId);

    final String status = operationStatus.value();
    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.docExtractionStatus.success");
    // The metric name is suffixed with the status's metricValue, so every status is counted under
    // its own key.
    ProductMetricsAggregatedDataCollector.recordData(
        "documentExtraction.execution.docExtractionStatus.status." + operationStatus.metricValue());
    // The caller receives value(), not metricValue(), so the text returned and the metric suffix
    // can differ.
    return Type.STRING.valueOf(status);
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.IO;
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
