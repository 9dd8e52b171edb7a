// Stand-in for the host platform's ways of choosing a table's header row on the reconcile screen.
package com.appiancorp.core.expr.portable.cdt;

public enum ReconcileHeaderRowSelectionMode {
  ROWS, COLUMNS
}
