/*
 * Lists the snippet prediction algorithms, each with a fixed numeric id separate from declaration
 * order. getDefault returns STRIKETHROUGH.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

public enum PredictionServiceAlgorithmType {
  GREEDY(0),
  MINIMUM_BOUNDING_BOX(1),
  MINIMUM_INTERSECTION(2),
  STRIKETHROUGH(3);

  private final int id;

  PredictionServiceAlgorithmType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public static PredictionServiceAlgorithmType getDefault() {
    return STRIKETHROUGH;
  }
}
