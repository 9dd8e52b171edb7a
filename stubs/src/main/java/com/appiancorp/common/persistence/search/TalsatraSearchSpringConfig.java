// Stand-in for the host platform's search Spring configuration: the shared client and the server settings.
package com.appiancorp.common.persistence.search;

import com.talsatra.dl.repo.es.client.ClientManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TalsatraSearchSpringConfig {
  @Bean
  public ClientManager clientManager() {
    return new ClientManager();
  }

  @Bean
  public SearchServerClientConfiguration searchServerClientConfiguration() {
    return new SearchServerClientConfiguration();
  }

  /** The configured replica count; never negative. */
  public static int calculateNumberOfReplicas(SearchServerClientConfiguration configuration) {
    return Math.max(0, configuration.getNumberOfReplicas());
  }
}
