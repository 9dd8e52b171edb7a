// Stand-in for the host platform's outbound HTTP proxy configuration, read from the settings host.proxy.*
// (enabled, host, port, authRequired, username, password, excludedHosts).
package com.appiancorp.suite.cfg;

import com.talsatra.examplehost.HostSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ProxyConfiguration implements ProxyConfigurationData {
  private static final String PREFIX = "host.proxy.";

  public boolean isEnabled() {
    return HostSettings.getBoolean(PREFIX + "enabled", false);
  }

  public String getHost() {
    return HostSettings.get(PREFIX + "host", null);
  }

  public int getPort() {
    String port = HostSettings.get(PREFIX + "port", "3128").trim();
    try {
      return Integer.parseInt(port);
    } catch (NumberFormatException e) {
      throw new IllegalStateException("The setting " + PREFIX + "port is not a port number: " + port, e);
    }
  }

  public boolean isAuthRequired() {
    return HostSettings.getBoolean(PREFIX + "authRequired", false);
  }

  @Override
  public String getUsername() {
    return HostSettings.get(PREFIX + "username", null);
  }

  @Override
  public String getPassword() {
    return HostSettings.get(PREFIX + "password", null);
  }

  @Override
  public String getExcludedHosts() {
    return HostSettings.get(PREFIX + "excludedHosts", null);
  }

  /** Matches host names against comma-separated patterns, where * stands for any characters. */
  public static class ExcludedHostsUtil {
    private final List<Pattern> patterns = new ArrayList<>();

    public ExcludedHostsUtil(String excludedHosts) {
      if (excludedHosts == null) {
        return;
      }
      for (String host : excludedHosts.split(",")) {
        String trimmed = host.trim();
        if (!trimmed.isEmpty()) {
          String regex = Arrays.stream(trimmed.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
          patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
      }
    }

    public boolean isMatch(String host) {
      return host != null && patterns.stream().anyMatch(p -> p.matcher(host.trim()).matches());
    }
  }
}
