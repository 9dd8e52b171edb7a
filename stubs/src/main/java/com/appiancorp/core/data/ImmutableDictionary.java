// Stand-in for the host platform's map value: an ordered dictionary that cannot be changed once made.
package com.appiancorp.core.data;

import com.appiancorp.core.API;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.util.TypedValues;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class ImmutableDictionary extends Dictionary {
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(Collections.emptyMap());
  private final boolean sealed;

  private ImmutableDictionary(Map<String, ? extends Value> entries) {
    entries.forEach((k, v) -> super.put(k, v instanceof Variant ? (Variant) v : new Variant(v)));
    sealed = true;
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> entries) {
    return entries instanceof ImmutableDictionary ? (ImmutableDictionary) entries : new ImmutableDictionary(entries);
  }

  public static <V> ImmutableDictionary of(Map<String, V> entries, Function<V, ? extends Value> toValue) {
    Map<String, Value> map = new LinkedHashMap<>();
    entries.forEach((k, v) -> map.put(k, toValue.apply(v)));
    return new ImmutableDictionary(map);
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
    return Collections.unmodifiableSet(keySet());
  }

  @Override
  public Variant put(String key, Variant value) {
    if (sealed) {
      throw new UnsupportedOperationException("A map value cannot be changed");
    }
    return super.put(key, value);
  }

  @Override
  public Variant remove(Object key) {
    throw new UnsupportedOperationException("A map value cannot be changed");
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException("A map value cannot be changed");
  }

  /** The map as typed-value storage: text keys to typed values. */
  public Map<TypedValue, TypedValue> toTypedValueStorage() {
    Map<TypedValue, TypedValue> storage = new LinkedHashMap<>();
    forEach((k, v) -> storage.put(TypedValues.tvString(k), API.valueToTypedValue(v)));
    return storage;
  }
}
