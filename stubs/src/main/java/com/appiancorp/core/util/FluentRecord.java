// Stand-in for the host platform's record builder: fields set by name, each cast to its field type.
package com.appiancorp.core.util;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

public final class FluentRecord {
  private final Type<?> type;
  private final Object[] values;

  private FluentRecord(Type<?> type) {
    this.type = type;
    this.values = new Object[type.getFieldNames().size()];
  }

  public static FluentRecord create(Type<?> type) {
    return new FluentRecord(type);
  }

  public FluentRecord put(String fieldName, Object value) {
    int index = type.getFieldNames().indexOf(fieldName);
    if (index < 0) {
      throw new IllegalArgumentException("No field " + fieldName + " in " + type);
    }
    values[index] = type.getFieldTypes().get(index).convert(value, null);
    return this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value<Record> toValue() {
    return new Value(type, new Record(type, values.clone()));
  }
}
