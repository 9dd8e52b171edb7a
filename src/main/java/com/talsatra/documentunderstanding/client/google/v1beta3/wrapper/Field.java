/*
 * Represents a form field as a name part and a value part, each a FieldHelper, plus a value type
 * string.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class Field {
  private FieldHelper fieldName;
  private FieldHelper fieldValue;
  private String valueType;

  public FieldHelper getFieldName() {
    return fieldName;
  }

  public FieldHelper getFieldValue() {
    return fieldValue;
  }

  public String getValueType() {
    return valueType;
  }
}
