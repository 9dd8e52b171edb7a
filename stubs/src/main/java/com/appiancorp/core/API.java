// Stand-in for the host platform's conversions between expression values and public typed values.
package com.appiancorp.core;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.type.TypedValue;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

public final class API {
  private API() {
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value typedValueToValue(TypedValue typedValue) {
    Type type = Type.getType(typedValue.getInstanceType());
    return new Value(type, toStorage(type, typedValue.getValue()));
  }

  public static TypedValue valueToTypedValue(Value<?> value) {
    return new TypedValue(value.getType().getTypeId(), toTyped(value.getType(), value.getValue()));
  }

  private static Object toStorage(Type<?> type, Object typed) {
    if (typed == null) {
      return null;
    }
    if (Type.VARIANT.equals(type)) {
      return typed instanceof TypedValue ? typedValueToValue((TypedValue) typed) : Value.valueOf(null, typed);
    }
    if (typed instanceof Map && (Type.MAP.equals(type) || Type.DICTIONARY.equals(type))) {
      Map<String, Value> map = new LinkedHashMap<>();
      ((Map<?, ?>) typed).forEach((k, v) -> map.put(String.valueOf(k instanceof TypedValue ? ((TypedValue) k).getValue() : k),
          v instanceof TypedValue ? typedValueToValue((TypedValue) v) : Value.valueOf(null, v)));
      return type.convert(ImmutableDictionary.of(map), Type.MAP);
    }
    if (type.isListType() && typed.getClass().isArray()) {
      Object[] items = new Object[Array.getLength(typed)];
      for (int i = 0; i < items.length; i++) {
        items[i] = toStorage(type.getElementType(), Array.get(typed, i));
      }
      return type.convert(items, null);
    }
    if (type.isRecordType() && typed instanceof Object[]) {
      Object[] fields = (Object[]) typed;
      Object[] values = new Object[fields.length];
      for (int i = 0; i < fields.length; i++) {
        values[i] = toStorage(type.getFieldTypes().get(i), fields[i]);
      }
      return new Record(type, values);
    }
    return type.convert(typed, null);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object toTyped(Type<?> type, Object storage) {
    if (storage == null) {
      return null;
    }
    if (storage instanceof Value) {
      return valueToTypedValue((Value<?>) storage);
    }
    if (storage instanceof ImmutableDictionary) {
      return ((ImmutableDictionary) storage).toTypedValueStorage();
    }
    if (storage instanceof Map) {
      return ImmutableDictionary.of((Map<String, ? extends Value>) (Map) storage).toTypedValueStorage();
    }
    if (storage instanceof Record) {
      Record record = (Record) storage;
      Object[] fields = new Object[record.getType().getFieldNames().size()];
      for (int i = 0; i < fields.length; i++) {
        fields[i] = toTyped(record.getType().getFieldTypes().get(i), record.getValue(record.getType().getFieldNames().get(i)).getValue());
      }
      return fields;
    }
    if (storage.getClass().isArray() && type.isListType()) {
      Object[] items = new Object[Array.getLength(storage)];
      for (int i = 0; i < items.length; i++) {
        items[i] = toTyped(type.getElementType(), Array.get(storage, i));
      }
      return items;
    }
    return storage;
  }
}
