/*
 * The kinds of field a CustomDatatype can hold.
 */
package com.talsatra.documentunderstanding.prediction.datatypes;

public enum CustomFieldType {
  STRING,
  BOOLEAN,
  COMPLEX,
  UNSUPPORTED
}
