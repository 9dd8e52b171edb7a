// Stand-in for the host platform's record: a value of a record type, its fields' storage in order.
package com.appiancorp.core.data;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.Arrays;
import java.util.StringJoiner;

public final class Record {
  private final Type<?> type;
  private final Object[] values;

  public Record(Type<?> type, Object[] values) {
    this.type = type;
    this.values = values;
  }

  @SuppressWarnings("unchecked")
  public Type<Record> getType() {
    return (Type<Record>) type;
  }

  /** The storage of a field; a field of any type holds a value, a null one when it is empty. */
  @SuppressWarnings("unchecked")
  public <T> T get(String fieldName) {
    int index = indexOf(fieldName);
    return (T) (values[index] == null && Type.VARIANT.equals(type.getFieldTypes().get(index)) ? Value.getNull() : values[index]);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value getValue(String fieldName) {
    return new Value(type.getFieldTypes().get(indexOf(fieldName)), values[indexOf(fieldName)]);
  }

  private int indexOf(String fieldName) {
    int index = type.getFieldNames().indexOf(fieldName);
    if (index < 0) {
      throw new IllegalArgumentException("No field " + fieldName + " in " + type);
    }
    return index;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Record && ((Record) o).type.equals(type) && Arrays.deepEquals(((Record) o).values, values);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(values);
  }

  @Override
  public String toString() {
    StringJoiner joiner = new StringJoiner(", ", type + "{", "}");
    for (int i = 0; i < values.length; i++) {
      joiner.add(type.getFieldNames().get(i) + "=" + getValue(type.getFieldNames().get(i)));
    }
    return joiner.toString();
  }
}
