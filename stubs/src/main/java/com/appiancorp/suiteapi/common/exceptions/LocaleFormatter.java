// Stand-in for the host platform's error-code formatter for one locale. Only English patterns exist here,
// so the locale only shapes the parameters (numbers, dates).
package com.appiancorp.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

public class LocaleFormatter implements TalsatraErrorCodeFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale;
  }

  @Override
  public String format(ErrorCode errorCode, Object... params) {
    return new MessageFormat(errorCode.getPattern(), locale).format(params == null ? new Object[0] : params);
  }
}
