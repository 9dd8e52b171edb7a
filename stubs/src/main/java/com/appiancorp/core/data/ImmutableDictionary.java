// Stand-in for the host platform's map value: an ordered, unchangeable map of names to values.
package com.appiancorp.core.data;

import com.appiancorp.core.API;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.util.TypedValues;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class ImmutableDictionary extends AbstractMap<String, Value> {
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(Collections.emptyMap());
  private final Map<String, Value> entries;

  private ImmutableDictionary(Map<String, ? extends Value> entries) {
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> entries) {
    return new ImmutableDictionary(entries);
  }

  public static <V> ImmutableDictionary of(Map<String, V> entries, Function<V, ? extends Value> toValue) {
    Map<String, Value> map = new LinkedHashMap<>();
    entries.forEach((k, v) -> map.put(k, toValue.apply(v)));
    return new ImmutableDictionary(map);
  }

  public static ImmutableDictionary of(ImmutableDictionary dictionary) {
    return dictionary;
  }

  public static ImmutableDictionary of(String key, Value value) {
    return new ImmutableDictionary(Collections.singletonMap(key, value));
  }

  public static ImmutableDictionary of(String key1, Value value1, String key2, Value value2) {
    Map<String, Value> map = new LinkedHashMap<>();
    map.put(key1, value1);
    map.put(key2, value2);
    return new ImmutableDictionary(map);
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  public static Value<ImmutableDictionary> emptyValue() {
    return Type.MAP.valueOf(EMPTY);
  }

  public Set<String> keys() {
    return entries.keySet();
  }

  @Override
  public Set<Entry<String, Value>> entrySet() {
    return entries.entrySet();
  }

  /** The map as typed-value storage: text keys to typed values. */
  public Map<TypedValue, TypedValue> toTypedValueStorage() {
    Map<TypedValue, TypedValue> storage = new LinkedHashMap<>();
    entries.forEach((k, v) -> storage.put(TypedValues.tvString(k), API.valueToTypedValue(v)));
    return storage;
  }
}
