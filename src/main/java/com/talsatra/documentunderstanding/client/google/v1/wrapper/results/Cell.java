package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

/**
 * Representation of a cell in a table
 */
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
