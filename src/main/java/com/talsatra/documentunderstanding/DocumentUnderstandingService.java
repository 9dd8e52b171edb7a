/*
 * The operations of document extraction that the smart services, the expression functions and the
 * AI skill interceptors call: start a job, follow its status, and read its results, either as a
 * populated record of a type or as the context that the reconcile screen shows.
 */
package com.talsatra.documentunderstanding;

import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.ReconcileTableAnnotation;

import java.util.Locale;
import java.util.Map;

public interface DocumentUnderstandingService {

  Map<String, Object> getMappingResults(long docExtractionId, long typeNumber, double confidenceThreshold,
      boolean useStructuredInfo, Locale locale) throws DocExtractionException;

  Map<String, Object> getMappingResults(String executionId, double confidenceThreshold, boolean useStructuredInfo,
      Locale locale) throws DocExtractionException;

  ReconcileTableAnnotation getTableAnnotation(String externalResultsJson, int pageNumber, int annotationNumber);

  ReconcileTableAnnotation getCustomTableAnnotation(String customTableJson);

  OcrOperationStatus getOcrOperationStatus(long docExtractionId);

  long addJob(long documentId, Map<String, String> smartServiceOptions) throws DocExtractionException;

  Value<?> getPopulatedValue(long docExtractionId, long typeNumber, double confidenceThreshold,
      boolean useStructuredInfo) throws DocExtractionException;

  Value<ImmutableDictionary> getPopulatedValue(String executionId, double confidenceThreshold,
      boolean useStructuredInfo) throws DocExtractionException;
}
