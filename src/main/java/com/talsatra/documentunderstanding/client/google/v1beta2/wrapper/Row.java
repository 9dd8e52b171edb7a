/*
 * Holds one table row as a list of cells, which may be null.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

import java.util.List;

public class Row {
  private List<Cell> cells;

  public List<Cell> getCells() {
    return cells;
  }
}
