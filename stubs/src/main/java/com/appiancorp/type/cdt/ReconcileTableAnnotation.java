// Stand-in for the host platform's reconcile table record: the rows of a table and their cells.
package com.appiancorp.type.cdt;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.ArrayList;
import java.util.List;

public class ReconcileTableAnnotation {
  private List<ReconcileTableRow> rows = new ArrayList<>();

  public ReconcileTableAnnotation(ExtendedDataTypeProvider typeProvider) {
  }

  public void setRows(List<ReconcileTableRow> rows) {
    this.rows = rows;
  }

  public TypedValue toTypedValue() {
    return new TypedValue(HostCdts.RECONCILE_TABLE_ANNOTATION.getTypeId(),
        new Object[] {rows.stream().map(ReconcileTableRow::toStorage).toArray()});
  }
}
