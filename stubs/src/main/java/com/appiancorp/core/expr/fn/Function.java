// Stand-in for the host platform's expression function: evaluated with its arguments and a context.
package com.appiancorp.core.expr.fn;

import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.exceptions.ParameterCountException;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.portable.Value;

public abstract class Function {
  private String[] keywords;

  public abstract Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) throws ScriptException;

  public String[] getKeywords() {
    return keywords;
  }

  public void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.CPU;
  }

  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }
}
