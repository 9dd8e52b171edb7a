// Stand-in for the host platform's evaluation session: the locale that values are read in.
package com.appiancorp.core.expr.portable.common;

import java.util.Locale;

public interface Session {
  Locale getLocale();
}
