// Stand-in for the host platform's bundle of functions that a plug-in publishes.
package com.appiancorp.core.expr.fn;

import com.appiancorp.core.expr.Id;
import com.google.common.collect.ImmutableMap;

public class FunctionSupplier {
  private final ImmutableMap<Id, Function> functions;

  public FunctionSupplier(ImmutableMap<Id, Function> functions) {
    this.functions = functions;
  }

  public ImmutableMap<Id, Function> getFunctions() {
    return functions;
  }
}
