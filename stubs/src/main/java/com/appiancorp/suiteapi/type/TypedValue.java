// Stand-in for the host platform's typed value of its public API: a type id and that type's storage
// (a map is stored as typed keys to typed values, a variant as the typed value it holds).
package com.appiancorp.suiteapi.type;

import java.util.Arrays;
import java.util.Objects;

public class TypedValue {
  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TypedValue && Objects.equals(((TypedValue) o).instanceType, instanceType)
        && Objects.deepEquals(((TypedValue) o).value, value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(instanceType) * 31 + (value instanceof Object[] ? Arrays.deepHashCode((Object[]) value)
        : Objects.hashCode(value));
  }

  @Override
  public String toString() {
    return "TypedValue[" + instanceType + ": " + (value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value) + "]";
  }
}
