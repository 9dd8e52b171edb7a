// Stand-in for the host's supplier of remote smart-service API clients: one client per service key.
package com.appiancorp.object.remote;

import com.appiancorp.rss.client.api.DefaultApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Rs2ExecuteApiSupplier {
  private final Map<String, DefaultApi> apis = new ConcurrentHashMap<>();

  public DefaultApi getExecuteApi(String key) {
    return apis.computeIfAbsent(key, k -> new DefaultApi());
  }
}
