// Stand-in for the host platform's expression evaluation context; it is its own session.
package com.appiancorp.core.expr;

import com.appiancorp.core.expr.portable.common.Session;

import java.util.Locale;

public class TalsatraScriptContext implements Session {
  private final Locale locale;

  public TalsatraScriptContext(Locale locale) {
    this.locale = locale;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  public Session getSession() {
    return this;
  }
}
