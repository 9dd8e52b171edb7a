// Stand-in for the host platform's expression error, reported to the caller of the expression.
package com.appiancorp.core.expr.exceptions;

public class ScriptException extends RuntimeException {
  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }
}
