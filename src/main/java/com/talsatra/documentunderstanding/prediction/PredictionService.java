/*
 * Declares the prediction contract, whose implementations are not in view. getPredictions works
 * from key data already collected, while predict works from an OCR result and adds a numeric
 * threshold and a flag for structured info. Both take the CDT, a set of field strings and a
 * fuzzy-query flag, and both return KeyData collections keyed by string. doReconciliationsExist
 * reports whether a CDT has any reconciliations.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface PredictionService {

  Map<String, Collection<KeyData>> getPredictions(
      CustomDatatype classifiedDocumentType,
      Set<String> fields,
      Collection<KeyData> keyData,
      boolean useFuzzyQueries);

  Map<String, Collection<KeyData>> predict(
      OcrResult ocrResult,
      Set<String> fields,
      double threshold,
      CustomDatatype cdtType,
      boolean useStructuredInfo,
      boolean useFuzzyQueries);

  boolean doReconciliationsExist(CustomDatatype cdt);

}
