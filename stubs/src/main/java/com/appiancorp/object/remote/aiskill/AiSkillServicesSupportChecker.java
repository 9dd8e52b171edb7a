// Stand-in for the host's check that AI-skill services are on: the setting host.aiSkill.supported (default true).
package com.appiancorp.object.remote.aiskill;

import com.talsatra.examplehost.HostSettings;

public class AiSkillServicesSupportChecker {
  static final String SETTING_SUPPORTED = "host.aiSkill.supported";

  public boolean areAiSkillServicesSupported() {
    return HostSettings.getBoolean(SETTING_SUPPORTED, true);
  }
}
