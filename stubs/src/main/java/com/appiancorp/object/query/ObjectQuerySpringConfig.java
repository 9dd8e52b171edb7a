// Stand-in for the host platform's Spring configuration of its object query service.
package com.appiancorp.object.query;

import com.appiancorp.common.config.LegacyServiceProvider;
import com.appiancorp.common.config.TalsatraLegacyServicesSpringConfig;
import com.appiancorp.object.TalsatraObjectService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(TalsatraLegacyServicesSpringConfig.class)
public class ObjectQuerySpringConfig {
  @Bean
  public TalsatraObjectService talsatraObjectService(LegacyServiceProvider legacyServiceProvider) {
    return new TalsatraObjectService(legacyServiceProvider::getContentService);
  }
}
