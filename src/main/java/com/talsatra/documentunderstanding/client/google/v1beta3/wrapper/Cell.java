/*
 * Describes a table cell by its layout and how many rows and columns it spans; unset spans read as
 * 0.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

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
