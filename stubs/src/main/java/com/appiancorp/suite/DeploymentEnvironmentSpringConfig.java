// Stand-in for the host platform's deployment-environment Spring configuration.
package com.appiancorp.suite;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeploymentEnvironmentSpringConfig {

  @Bean
  public DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration() {
    return new DeploymentEnvironmentConfiguration();
  }
}
