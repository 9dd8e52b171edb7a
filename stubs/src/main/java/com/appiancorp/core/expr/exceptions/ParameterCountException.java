// Stand-in for the host platform's error for a call with too few or too many arguments.
package com.appiancorp.core.expr.exceptions;

public class ParameterCountException extends ScriptException {
  public ParameterCountException(String message) {
    super(message);
  }

  public static void check(Object[] args, int min, int max) {
    int count = args == null ? 0 : args.length;
    if (count < min || count > max) {
      throw new ParameterCountException(min == max
          ? "Expected " + min + " parameter(s), but found " + count
          : "Expected " + min + " to " + max + " parameters, but found " + count);
    }
  }
}
