/*
 * Describes a table by its layout, header rows and body rows.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.ArrayList;
import java.util.List;

public class Table {
  private Layout layout;
  private List<Row> headerRows;
  private List<Row> bodyRows;

  public Layout getLayout() {
    return layout;
  }

  public List<Row> getHeaderRows() {
    // A missing list yields a fresh empty list on each call, so adding to it does not change the
    // table.
    return headerRows == null ? new ArrayList<>() : headerRows;
  }

  public List<Row> getBodyRows() {
    return bodyRows == null ? new ArrayList<>() : bodyRows;
  }
}
