// Stand-in for the host's Spring configuration of AI-skill services: support check, value printer,
// auditor and remote failure handler.
package com.appiancorp.object.remote.aiskill;

import com.appiancorp.object.remote.aiskill.decorator.TypedValuePrinter;
import com.appiancorp.process.engine.async.remote.RemoteServiceFailureHandler;
import com.talsatra.aiservices.audit.AiAuditor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AiSkillSpringConfig {

  @Bean
  public AiSkillServicesSupportChecker aiSkillServicesSupportChecker() {
    return new AiSkillServicesSupportChecker();
  }

  @Bean
  public TypedValuePrinter typedValuePrinter() {
    return new TypedValuePrinter();
  }

  @Bean
  public AiAuditor aiAuditor() {
    return new AiAuditor();
  }

  @Bean
  public RemoteServiceFailureHandler remoteServiceFailureHandler() {
    return new RemoteServiceFailureHandler();
  }
}
