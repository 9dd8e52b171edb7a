/*
 * Holds one page with its number, dimension, layout, and lists of tables, form fields, lines and
 * tokens. Each list starts empty, so callers can loop without null checks. The layout and
 * dimension have no default and may be null. An unset page number reads as zero.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

import java.util.ArrayList;
import java.util.List;

public class Page {
  private int pageNumber;
  private Dimension dimension;
  private List<Table> tables = new ArrayList<>();
  private List<Field> formFields = new ArrayList<>();
  private List<Line> lines = new ArrayList<>();
  private List<Token> tokens = new ArrayList<>();
  private Layout layout;

  public int getPageNumber() {
    return pageNumber;
  }

  public Dimension getDimension() {
    return dimension;
  }

  public List<Table> getTables() {
    return tables;
  }

  public List<Field> getFormFields() {
    return formFields;
  }

  public List<Line> getLines() {
    return lines;
  }

  public List<Token> getTokens() {
    return tokens;
  }

  public Layout getLayout() {
    return layout;
  }
}
