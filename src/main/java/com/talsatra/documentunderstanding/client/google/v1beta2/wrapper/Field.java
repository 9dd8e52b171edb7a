/*
 * Holds one form field as a name part and a value part, each described by a FieldHelper, plus the
 * value type string.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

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
