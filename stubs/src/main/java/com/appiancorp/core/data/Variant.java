// Stand-in for the host platform's variant: an entry of a dictionary, a value that keeps its own type.
package com.appiancorp.core.data;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

public final class Variant extends Value<Object> {
  @SuppressWarnings("unchecked")
  public Variant(Value<?> value) {
    super((Type<Object>) value.getType(), value.getValue());
  }
}
