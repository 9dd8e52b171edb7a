/*
 * One cell of a table in the ML service's reply. It holds its position as row and column indexes,
 * how many rows and columns it spans, its text and its outline. The grid fields are primitive
 * ints, so they are never null.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpElement;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

public class TableCell implements MlKvpElement {
  private final int rowIndex;
  private final int columnIndex;
  private final int rowSpan;
  private final int columnSpan;
  private final String text;
  private final BoundingPoly annotation;

  @VisibleForTesting
  public TableCell(int rowIndex, int columnIndex, int rowSpan, int columnSpan, String text, BoundingPoly annotation) {
    this.rowIndex = rowIndex;
    this.columnIndex = columnIndex;
    this.rowSpan = rowSpan;
    this.columnSpan = columnSpan;
    this.text = text;
    this.annotation = annotation;
  }

  public int getRowIndex() {
    return rowIndex;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public int getRowSpan() {
    return rowSpan;
  }

  public int getColumnSpan() {
    return columnSpan;
  }

  public String getText() {
    return text;
  }

  public BoundingPoly getAnnotation() {
    return annotation;
  }

  /**
   * Passing this lets Java pick the visitor's visit overload that fits TableCell, so a visitor
   * walking a reply handles cells without casting.
   */
  @Override
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }
}
