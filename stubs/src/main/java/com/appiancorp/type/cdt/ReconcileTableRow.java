// Stand-in for the host platform's reconcile table row record.
package com.appiancorp.type.cdt;

import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.ArrayList;
import java.util.List;

public class ReconcileTableRow {
  private List<ReconcileTableCell> cells = new ArrayList<>();

  public ReconcileTableRow(ExtendedDataTypeProvider typeProvider) {
  }

  public void setCells(List<ReconcileTableCell> cells) {
    this.cells = cells;
  }

  Object[] toStorage() {
    return new Object[] {cells.stream().map(ReconcileTableCell::toStorage).toArray()};
  }
}
