// Stand-in for the host platform's evaluation path: the name of the function being evaluated.
package com.appiancorp.core.expr;

public final class EvalPath {
  private final String name;

  public EvalPath(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
