/*
 * Collects one page's number, dimension, tables, form fields, lines, tokens, layout and image. The
 * four lists start empty in the constructor, so they read as empty rather than null when nothing
 * fills them.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

import java.util.ArrayList;
import java.util.List;

public class Page {
  private int pageNumber;
  /**
   * Unlike the lists, dimension, layout and image have no default and may be null.
   */
  private Dimension dimension;
  private List<Table> tables;
  private List<Field> formFields;
  private List<Line> lines;
  private List<Token> tokens;
  private Layout layout;
  private Image image;

  public Page() {
    tables = new ArrayList<>();
    formFields = new ArrayList<>();
    lines = new ArrayList<>();
    tokens = new ArrayList<>();
  }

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

  public Image getImage() {
    return image;
  }
}
