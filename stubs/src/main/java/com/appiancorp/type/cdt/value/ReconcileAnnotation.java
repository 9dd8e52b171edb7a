// Stand-in for the host platform's reconcile annotation record: a box from top-left to bottom-right.
package com.appiancorp.type.cdt.value;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Value;

public class ReconcileAnnotation {
  private ReconcileCoordinates topLeft;
  private ReconcileCoordinates bottomRight;

  public ReconcileAnnotation() {
  }

  public ReconcileAnnotation(Value<?> value) {
    Record record = (Record) value.getValue();
    this.topLeft = ReconcileCoordinates.of(record.getValue("topLeft"));
    this.bottomRight = ReconcileCoordinates.of(record.getValue("bottomRight"));
  }

  public ReconcileCoordinates getTopLeft() {
    return topLeft;
  }

  public void setTopLeft(ReconcileCoordinates topLeft) {
    this.topLeft = topLeft;
  }

  public ReconcileCoordinates getBottomRight() {
    return bottomRight;
  }

  public void setBottomRight(ReconcileCoordinates bottomRight) {
    this.bottomRight = bottomRight;
  }
}
