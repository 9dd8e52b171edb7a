// Stand-in for the host platform's deployment environment: site, server and customer ids from the
// settings host.siteId, host.serverId and host.customerId (0 when unset).
package com.appiancorp.suite;

import com.talsatra.examplehost.HostSettings;

public class DeploymentEnvironmentConfiguration {

  public int getSiteId() {
    return getInt("host.siteId");
  }

  public int getServerId() {
    return getInt("host.serverId");
  }

  public int getCustomerId() {
    return getInt("host.customerId");
  }

  private static int getInt(String key) {
    String value = HostSettings.get(key, "0").trim();
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new IllegalStateException("The setting " + key + " is not a whole number: " + value, e);
    }
  }
}
