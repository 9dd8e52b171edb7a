/*
 * Enumerates detected break kinds, each constant carrying a value string identical to its name.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

public enum DetectedBreakValueType {
  TYPE_UNSPECIFIED("TYPE_UNSPECIFIED"),
  SPACE("SPACE"),
  WIDE_SPACE("WIDE_SPACE"),
  HYPHEN("HYPHEN");

  private String valueType;

  private DetectedBreakValueType(String valueType) {
    this.valueType = valueType;
  }

  public String getValueType() {
    return valueType;
  }
}
