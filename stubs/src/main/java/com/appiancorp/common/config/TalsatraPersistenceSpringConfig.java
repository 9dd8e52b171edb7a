// Stand-in for the host platform's persistence Spring configuration: provides the DAO provider.
package com.appiancorp.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TalsatraPersistenceSpringConfig {
  @Bean
  public TalsatraPersistenceDaoProvider talsatraPersistenceDaoProvider() {
    return new TalsatraPersistenceDaoProvider();
  }
}
