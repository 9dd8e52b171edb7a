// Stand-in for the host platform's proxy settings data: credentials and hosts reached without the proxy.
package com.appiancorp.suite.cfg;

public interface ProxyConfigurationData {
  String getUsername();

  String getPassword();

  /** Comma-separated host patterns, where * matches any characters; null when there are none. */
  String getExcludedHosts();
}
