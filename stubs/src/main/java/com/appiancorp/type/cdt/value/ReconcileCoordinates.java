// Stand-in for the host platform's reconcile point record (x and y as fractions of the page).
package com.appiancorp.type.cdt.value;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Value;

public class ReconcileCoordinates {
  private Double xValue;
  private Double yValue;

  public ReconcileCoordinates() {
  }

  ReconcileCoordinates(Record record) {
    this.xValue = (Double) record.getValue("xValue").getValue();
    this.yValue = (Double) record.getValue("yValue").getValue();
  }

  static ReconcileCoordinates of(Value<?> value) {
    return Value.isNull(value) ? null : new ReconcileCoordinates((Record) value.getValue());
  }

  public Double getxValue() {
    return xValue;
  }

  public void setxValue(double xValue) {
    this.xValue = xValue;
  }

  public Double getyValue() {
    return yValue;
  }

  public void setyValue(double yValue) {
    this.yValue = yValue;
  }
}
