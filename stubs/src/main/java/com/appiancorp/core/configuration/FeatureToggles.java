// Stand-in for the host platform's feature toggles: each toggle is a boolean setting.
package com.appiancorp.core.configuration;

import com.talsatra.examplehost.HostSettings;

public class FeatureToggles {
  public boolean isDocumentUnderstandingSmartServiceEnabled() {
    return HostSettings.getBoolean("documentUnderstanding.smartService.enabled", true);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return HostSettings.getBoolean(key, defaultValue);
  }
}
