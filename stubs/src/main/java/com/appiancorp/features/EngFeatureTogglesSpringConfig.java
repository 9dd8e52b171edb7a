// Stand-in for the host platform's engineering feature-toggle Spring configuration: the feature-toggle
// configuration and the feature-toggle client.
package com.appiancorp.features;

import com.appiancorp.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EngFeatureTogglesSpringConfig {

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return new FeatureToggleConfiguration();
  }

  @Bean
  public FeatureToggleClient featureToggleClient() {
    return new FeatureToggleClient();
  }
}
