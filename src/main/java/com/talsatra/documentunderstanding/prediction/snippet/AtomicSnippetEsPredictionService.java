package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.prediction.PredictionService;

public interface AtomicSnippetEsPredictionService  extends PredictionService {

  /**
   * Returns the Prediction Algorithm type which provides a prediction service.
   *
   * @return Prediction Algorithm type which provides a prediction service
   */
  PredictionServiceAlgorithmType getPredictionType();

}
