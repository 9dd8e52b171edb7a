// Stand-in for the host platform's factory of service contexts. The one user here is the
// administrator, whose locale is the host.locale setting (a language tag, English by default).
package com.appiancorp.services;

import com.talsatra.examplehost.HostSettings;

import java.util.Locale;

public final class ServiceContextFactory {
  private ServiceContextFactory() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext(Locale.forLanguageTag(HostSettings.get("host.locale", "en-US").trim()));
  }

  public static ServiceContext getAdministratorServiceContextForMigration() {
    return getAdministratorServiceContext();
  }
}
