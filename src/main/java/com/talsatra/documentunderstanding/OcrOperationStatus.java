/*
 * The states of a document extraction job. value() is the text that the status function returns
 * to the caller; metricValue() is the lower-case suffix under which the status is counted.
 */
package com.talsatra.documentunderstanding;

public enum OcrOperationStatus {
  COMPLETE("COMPLETE", "complete"),
  ERROR("ERROR", "error"),
  IN_PROGRESS("IN_PROGRESS", "inProgress"),
  INVALID_ID("INVALID_ID", "invalidId");

  private final String value;
  private final String metricValue;

  OcrOperationStatus(String value, String metricValue) {
    this.value = value;
    this.metricValue = metricValue;
  }

  public String value() {
    return value;
  }

  public String metricValue() {
    return metricValue;
  }
}
