/*
 * Holds a table with its layout, header rows and body rows.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

import java.util.ArrayList;
import java.util.List;

public class Table {
  private Layout layout;
  private List<Row> headerRows;
  private List<Row> bodyRows;

  public Layout getLayout() {
    return layout;
  }

  /**
   * When the rows are null, this returns a new empty list each call, so anything added to that
   * list is not kept.
   */
  public List<Row> getHeaderRows() {
    return (headerRows == null) ? new ArrayList<>() : headerRows;
  }

  public List<Row> getBodyRows() {
    return (bodyRows == null) ? new ArrayList<>() : bodyRows;
  }
}
