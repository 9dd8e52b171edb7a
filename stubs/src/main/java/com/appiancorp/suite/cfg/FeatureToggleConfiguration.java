// Stand-in for the host platform's feature-toggle configuration: engineering features are on when the
// setting host.engineeringFeatures.enabled is true.
package com.appiancorp.suite.cfg;

import com.talsatra.examplehost.HostSettings;

public class FeatureToggleConfiguration {

  public boolean enableTalsatraEngineeringFeatures() {
    return HostSettings.getBoolean("host.engineeringFeatures.enabled", false);
  }
}
