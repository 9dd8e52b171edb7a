// Stand-in for the host platform's reaction: a function with side effects, called by its key.
package com.appiancorp.core.expr.reaction;

import com.appiancorp.core.expr.portable.Value;

public interface ReactionFunction {
  String getKey();

  Value activate(Value[] args);
}
