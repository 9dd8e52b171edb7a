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
      Set<String> tokens,
      Collection<KeyData> keyData,
      boolean greedyBestNGramAlignment);

  Map<String, Collection<KeyData>> predict(
      OcrResult ocrResult,
      Set<String> tokens,
      double threshold,
      CustomDatatype cdtType,
      boolean includeKvp,
      boolean includeTable);

  boolean doReconciliationsExist(CustomDatatype cdt);

}
