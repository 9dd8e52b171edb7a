// Stand-in for the host platform's reconcile table selection: which table of a page, and its header row.
package com.appiancorp.type.cdt;

import com.appiancorp.core.expr.portable.cdt.ReconcileHeaderRowSelectionMode;
import com.appiancorp.type.cdt.value.ReconcileAnnotation;

public class ReconcileTableSelection {
  private String tableId;
  private Integer page;
  private int headerRowId;
  private String headerRowSelectionMode;
  private ReconcileAnnotation manualTableAnnotation;

  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  public void setPage(Integer page) {
    this.page = page;
  }

  public void setHeaderRowId(int headerRowId) {
    this.headerRowId = headerRowId;
  }

  public void setHeaderRowSelectionMode(ReconcileHeaderRowSelectionMode mode) {
    this.headerRowSelectionMode = mode == null ? null : mode.name();
  }

  public void setManualTableAnnotation(ReconcileAnnotation manualTableAnnotation) {
    this.manualTableAnnotation = manualTableAnnotation;
  }
}
