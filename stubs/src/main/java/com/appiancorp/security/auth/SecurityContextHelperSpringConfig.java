// Stand-in for the host platform's security Spring configuration: the one administrator escalator.
package com.appiancorp.security.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityContextHelperSpringConfig {

  @Bean(name = "ADMIN_SECURITY_ESCALATOR")
  public SecurityEscalator adminSecurityEscalator() {
    return new SecurityEscalator();
  }
}
