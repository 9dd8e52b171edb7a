/*
 * Holds one table cell with its layout and the rows and columns it spans. Unset spans read as
 * zero.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class Cell {

  private Layout layout;
  private int rowSpan;
  private int colSpan;

  public Layout getLayout() {
    return layout;
  }

  public int getRowSpan() {
    return rowSpan;
  }

  public int getColSpan() {
    return colSpan;
  }
}
