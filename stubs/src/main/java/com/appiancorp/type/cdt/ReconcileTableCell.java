// Stand-in for the host platform's reconcile table cell record.
package com.appiancorp.type.cdt;

import com.appiancorp.type.ExtendedDataTypeProvider;

public class ReconcileTableCell {
  private String value;

  public ReconcileTableCell(ExtendedDataTypeProvider typeProvider) {
  }

  public void setValue(String value) {
    this.value = value;
  }

  Object[] toStorage() {
    return new Object[] {value};
  }
}
