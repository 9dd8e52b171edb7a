// Stand-in for the host's Spring configuration of remote objects: the remote smart-service API supplier.
package com.appiancorp.object.remote;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RemoteObjectSpringConfig {

  @Bean
  public Rs2ExecuteApiSupplier rs2ExecuteApiSupplier() {
    return new Rs2ExecuteApiSupplier();
  }
}
