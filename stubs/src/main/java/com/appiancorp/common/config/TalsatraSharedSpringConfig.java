// Stand-in for the host platform's Spring configuration of beans shared by its modules: the feature
// toggles and the current service context.
package com.appiancorp.common.config;

import com.appiancorp.core.configuration.FeatureToggles;
import com.appiancorp.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TalsatraSharedSpringConfig {
  @Bean
  public FeatureToggles featureToggles() {
    return new FeatureToggles();
  }

  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }
}
