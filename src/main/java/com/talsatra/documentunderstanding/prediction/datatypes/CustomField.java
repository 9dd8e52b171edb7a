package com.talsatra.documentunderstanding.prediction.datatypes;

import java.util.Objects;

/**
 * A field of a record type as the prediction sees it: its name and the kind of its values.
 */
public class CustomField {

  private final String name;
  private final CustomFieldType type;

  public CustomField(String name, CustomFieldType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public CustomFieldType getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CustomField that = (CustomField) o;
    return Objects.equals(name, that.name) && type == that.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type);
  }
}
