// Stand-in for the host platform's function that designers may call, limited to some environments.
package com.appiancorp.core.expr.fn;

import com.appiancorp.core.expr.EvaluationEnvironmentType;

import java.util.EnumSet;
import java.util.Set;

public abstract class PublicFunction extends Function {
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EnumSet.allOf(EvaluationEnvironmentType.class);
  }
}
