// Stand-in for the host platform's unwrapping of a variant into the value it holds.
package com.appiancorp.core.expr.fn.ref;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

public final class Devariant {
  private Devariant() {
  }

  @SuppressWarnings("rawtypes")
  public static Value devariant(Value value) {
    Value v = value;
    while (v != null && Type.VARIANT.equals(v.getType()) && v.getValue() instanceof Value) {
      v = (Value) v.getValue();
    }
    return v;
  }
}
