// Stand-in for the host platform's reaction that also receives the evaluation context.
package com.appiancorp.core.expr.reaction;

import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.portable.Value;

public interface ContextDependentReactionFunction {
  String getKey();

  Value activate(Value[] args, TalsatraScriptContext context);
}
