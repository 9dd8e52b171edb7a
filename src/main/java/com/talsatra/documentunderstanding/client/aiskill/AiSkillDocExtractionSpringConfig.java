/*
 * Spring wiring for the extraction client. One structure mapper is shared by both suppliers, and
 * both suppliers are injected into the factory. The factory and a new failure handler are then
 * passed to the client.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.appiancorp.object.remote.RemoteObjectSpringConfig;
import com.appiancorp.object.remote.Rs2ExecuteApiSupplier;
import com.appiancorp.process.engine.async.remote.RemoteServiceFailureHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({RemoteObjectSpringConfig.class})
public class AiSkillDocExtractionSpringConfig {

  // One shared mapper instance, since Spring beans are singletons by default.
  @Bean
  public AiSkillDocumentStructureMapper aiSkillStructureMapper() {
    return new AiSkillDocumentStructureMapper();
  }

  @Bean
  public AiSkillDocExtractionClientImpl aiSkillExecutionClient(
      Rs2ExecuteApiSupplier rs2ExecuteApiSupplier,
      DocExtractionDataSupplierFactory docExtractionDataSupplierFactory) {
    // The failure handler is created here rather than injected, so each client gets its own
    // instance outside the context.
    return new AiSkillDocExtractionClientImpl(rs2ExecuteApiSupplier, docExtractionDataSupplierFactory, new RemoteServiceFailureHandler());
  }

  // The factory needs both suppliers because it picks one per response at call time.
  @Bean
  public DocExtractionDataSupplierFactory docExtractionDataSupplierFactory(
      CustomEntityExtractionDataSupplier customEntityExtractionDataSupplier,
      LegacyExtractionDataSupplier legacyExtractionDataSupplier) {
    return new DocExtractionDataSupplierFactory(customEntityExtractionDataSupplier, legacyExtractionDataSupplier);
  }

  @Bean
  public CustomEntityExtractionDataSupplier customEntityExtractionClient(AiSkillDocumentStructureMapper aiSkillDocumentStructureMapper) {
    return new CustomEntityExtractionDataSupplier(aiSkillDocumentStructureMapper);
  }

  @Bean
  public LegacyExtractionDataSupplier legacyExtractionClient(AiSkillDocumentStructureMapper aiSkillDocumentStructureMapper) {
    return new LegacyExtractionDataSupplier(aiSkillDocumentStructureMapper);
  }

}
