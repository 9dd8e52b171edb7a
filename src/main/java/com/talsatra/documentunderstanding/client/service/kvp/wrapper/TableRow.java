/*
 * One table row: its cells in the order given, and a flag marking it as a header row.
 */
package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpElement;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

public class TableRow implements MlKvpElement {
  private final List<TableCell> cells;
  private final boolean isHeaderRow;

  @VisibleForTesting
  public TableRow(List<TableCell> cells, boolean isHeaderRow) {
    this.cells = cells;
    this.isHeaderRow = isHeaderRow;
  }

  /**
   * Dispatches to the visitor's TableRow overload without visiting the cells; getCells exposes
   * them for that.
   */
  @Override
  public void accept(MlKvpVisitor v) {
    v.visit(this);
  }

  public boolean isHeaderRow() {
    return isHeaderRow;
  }

  public List<TableCell> getCells() {
    return cells;
  }
}
