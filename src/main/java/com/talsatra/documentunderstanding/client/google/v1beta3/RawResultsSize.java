/*
 * Tracks the raw-result size of each shard in KB: the individual sizes and their running total.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import java.util.ArrayList;
import java.util.List;

public class RawResultsSize {
  private final List<Double> sizesList = new ArrayList<>();
  private double accumulatedSize;

  public void addResultsSize(double rawDocSize) {
    accumulatedSize += rawDocSize;
    sizesList.add(rawDocSize);
  }

  public List<Double> getSizesList() {
    return sizesList;
  }

  public long getAccumulatedSize() {
    return (long) accumulatedSize;
  }
}
