// Stand-in for the host platform's dictionary: field names to values of any type, in order.
package com.appiancorp.core.data;

import com.appiancorp.core.expr.portable.Value;

import java.util.LinkedHashMap;

public class Dictionary extends LinkedHashMap<String, Variant> {
  public void put(String key, Value<?> value) {
    put(key, value instanceof Variant ? (Variant) value : new Variant(value));
  }

  public Value<?> get(String key) {
    return super.get(key);
  }
}
