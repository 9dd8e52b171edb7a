// Stand-in for the host platform's search server settings: the index replica count.
package com.appiancorp.common.persistence.search;

import com.talsatra.examplehost.HostSettings;

public class SearchServerClientConfiguration {
  public static final String REPLICAS_SETTING = "search.replicas";

  public int getNumberOfReplicas() {
    String value = HostSettings.get(REPLICAS_SETTING, "0").trim();
    return value.isEmpty() ? 0 : Integer.parseInt(value);
  }
}
