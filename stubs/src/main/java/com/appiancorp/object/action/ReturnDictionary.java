// Stand-in for the host platform's reaction result: a map that says the reaction succeeded.
package com.appiancorp.object.action;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

public final class ReturnDictionary {
  private ReturnDictionary() {
  }

  public static Value<ImmutableDictionary> returnSuccess(Value<?> result) {
    return Type.MAP.valueOf(ImmutableDictionary.of("success", Value.TRUE, "result", result));
  }
}
