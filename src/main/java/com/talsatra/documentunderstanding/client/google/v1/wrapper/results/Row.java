package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

import java.util.List;

/**
 * Representation of a row in a table
 */
public class Row {

  private List<Cell> cells;

  public List<Cell> getCells() {
    return cells;
  }

}
