/*
 * A detected table built from TableRows, with one confidence for the whole table and a polygon
 * outlining it.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpElement;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

public class Table implements MlKvpElement {
  private final List<TableRow> rows;
  private final Double confidence;
  private BoundingPoly annotation;

  @VisibleForTesting
  public Table(List<TableRow> rows, Double confidence, BoundingPoly annotation) {
    this.rows = rows;
    this.confidence = confidence;
    this.annotation = annotation;
  }

  public List<TableRow> getRows() {
    return rows;
  }

  public BoundingPoly getAnnotation() {
    return annotation;
  }

  public Double getConfidence() {
    return confidence;
  }

  /**
   * Visits only the table; its rows are MlKvpElements too, but reaching them is left to the
   * visitor through getRows.
   */
  @Override
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }
}
