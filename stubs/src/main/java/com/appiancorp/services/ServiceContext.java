// Stand-in for the host platform's service context: who calls a service, here only the locale.
package com.appiancorp.services;

import java.util.Locale;

public class ServiceContext {
  private final Locale locale;

  public ServiceContext(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
