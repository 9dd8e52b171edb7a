// Stand-in for the host platform's expression value: a type and the storage of that type.
package com.appiancorp.core.expr.portable;

import com.appiancorp.core.API;
import com.appiancorp.core.Constants;
import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.expr.portable.common.Session;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Value<T> {
  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, Constants.BOOLEAN_TRUE);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, Constants.BOOLEAN_FALSE);

  private static final Gson BEANS = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public static boolean isNull(Value<?> value) {
    return value == null || value.isNull();
  }

  public static Value getNull() {
    return Type.VARIANT.nullValue();
  }

  public boolean booleanValue() {
    Integer b = Type.BOOLEAN.castStorage(this, null);
    return b != null && b != 0;
  }

  /** Gives a Java object the type it naturally has. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value valueOf(Session session, Object o) {
    if (o == null) {
      return getNull();
    } else if (o instanceof Value) {
      return (Value) o;
    } else if (o instanceof TypedValue) {
      return API.typedValueToValue((TypedValue) o);
    } else if (o instanceof String) {
      return Type.STRING.valueOf((String) o);
    } else if (o instanceof Integer || o instanceof Long || o instanceof Short) {
      return Type.INTEGER.valueOf(((Number) o).intValue());
    } else if (o instanceof Number) {
      return Type.DOUBLE.valueOf(((Number) o).doubleValue());
    } else if (o instanceof Boolean) {
      return Type.getBooleanValue((Boolean) o);
    } else if (o instanceof ImmutableDictionary) {
      return Type.MAP.valueOf((ImmutableDictionary) o);
    } else if (o instanceof Dictionary) {
      return Type.DICTIONARY.valueOf((Dictionary) o);
    } else if (o instanceof Record) {
      return new Value(((Record) o).getType(), o);
    } else if (o instanceof TimestampWithTimezone) {
      return Type.TIMESTAMP_WITH_TZ.valueOf((TimestampWithTimezone) o);
    } else if (o instanceof Map) {
      Map<String, Value> map = new LinkedHashMap<>();
      ((Map<?, ?>) o).forEach((k, v) -> map.put(String.valueOf(k), valueOf(session, v)));
      return Type.MAP.valueOf(ImmutableDictionary.of(map));
    } else if (o instanceof Collection || o.getClass().isArray()) {
      return listValueOf(session, o instanceof Collection ? ((Collection<?>) o).toArray() : Type.toArray(o));
    }
    // Any other Java object becomes a map of its fields, as its JSON form has them.
    return valueOf(session, BEANS.fromJson(BEANS.toJsonTree(o), Object.class));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Value listValueOf(Session session, Object[] items) {
    List<Value> values = new ArrayList<>();
    for (Object item : items) {
      values.add(valueOf(session, item));
    }
    Type elementType = values.isEmpty() ? Type.VARIANT : values.get(0).getType();
    for (Value v : values) {
      if (!v.getType().equals(elementType) || v.isNull()) {
        elementType = Type.VARIANT;
      }
    }
    Type listType = elementType.listOf();
    return listType.valueOf(listType.convert(values.toArray(new Value[0]), Type.LIST_OF_VARIANT));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Value)) {
      return false;
    }
    Value<?> other = (Value<?>) o;
    return type.equals(other.type) && (value == null ? other.value == null
        : value.getClass().isArray() ? other.value != null && other.value.getClass().isArray()
            && Arrays.deepEquals((Object[]) value, (Object[]) other.value) : value.equals(other.value));
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.getClass().isArray() ? Arrays.deepHashCode((Object[]) value) : value.hashCode();
  }

  @Override
  public String toString() {
    return value == null ? "null" : value.getClass().isArray() ? Arrays.deepToString((Object[]) value) : value.toString();
  }
}
