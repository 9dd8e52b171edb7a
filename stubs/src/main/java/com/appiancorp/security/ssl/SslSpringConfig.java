// Stand-in for the host platform's SSL Spring configuration: the SSL-context factory.
package com.appiancorp.security.ssl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SslSpringConfig {

  @Bean
  public CertificateSslContextFactory certificateSslContextFactory() {
    return new CertificateSslContextFactory();
  }
}
