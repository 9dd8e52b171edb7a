// Stand-in for the host platform's expression error that wraps a failure of the platform.
package com.appiancorp.core.expr.exceptions;

public class TalsatraScriptException extends ScriptException {
  public TalsatraScriptException(Throwable cause) {
    super(cause);
  }
}
