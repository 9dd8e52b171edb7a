// Stand-in for the host platform's Spring configuration of its older services.
package com.appiancorp.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TalsatraLegacyServicesSpringConfig {
  @Bean
  public LegacyServiceProvider legacyServiceProvider() {
    return new LegacyServiceProvider();
  }
}
