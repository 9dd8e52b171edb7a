/*
 * Lists the checkbox value type strings and checks whether a given key matches one of them.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import java.util.Arrays;

public enum CheckboxValueType {

  UNFILLED_CHECKBOX("unfilled_checkbox"),

  FILLED_CHECKBOX("filled_checkbox");

  private String valueType;

  private CheckboxValueType(String valueType) {
    this.valueType = valueType;
  }

  public String getValueType() {
    return valueType;
  }

  /*
   * Checks whether the given key is one of the checkbox value types
   */
  public static boolean isValidCheckboxValueType(String valueTypeKey) {
    // Exact, case-sensitive match on the value strings; a null key returns false because
    // equals(null) is false.
    return Arrays.stream(CheckboxValueType.values()).map(CheckboxValueType::getValueType).anyMatch(key -> key.equals(valueTypeKey));
  }
}
