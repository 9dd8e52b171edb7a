/*
 * Declares the index name and two bulk deletions: one of everything, and one given a CDT UUID.
 */
package com.talsatra.documentunderstanding.prediction;

public interface DocumentUnderstandingDeleteService {
  String getIndex();

  void deleteAll();

  void deleteAll(final String cdtUuid);
}
