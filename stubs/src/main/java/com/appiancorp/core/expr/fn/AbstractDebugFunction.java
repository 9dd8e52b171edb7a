// Stand-in for the host platform's debug function: evaluated only while its feature toggle is on.
package com.appiancorp.core.expr.fn;

import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.portable.Value;

public abstract class AbstractDebugFunction extends Function {

  public abstract Id getFnId();

  public abstract Value debugEval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) throws ScriptException;

  protected abstract boolean getFeatureToggleValue();

  @Override
  public final Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) throws ScriptException {
    if (!getFeatureToggleValue()) {
      throw new ScriptException("The debug function " + getFnId() + " is not enabled");
    }
    return debugEval(evalPath, args, context);
  }

  protected void nullCheck(Value[] args, int min, int max) {
    check(args, min, max);
    for (int i = 0; i < args.length; i++) {
      if (Value.isNull(args[i])) {
        throw new ScriptException("Parameter " + (i + 1) + " of " + getFnId() + " cannot be null");
      }
    }
  }
}
