// Stand-in for the host platform's default session: the session of the running program's locale.
package com.appiancorp.core.data;

import com.appiancorp.core.expr.portable.common.Session;

import java.util.Locale;

public final class DefaultSession implements Session {
  private static final DefaultSession DEFAULT = new DefaultSession();

  public static Session getDefaultSession() {
    return DEFAULT;
  }

  @Override
  public Locale getLocale() {
    return Locale.getDefault();
  }
}
