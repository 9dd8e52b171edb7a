/*
 * Spring configuration that exposes a CustomDataTypeFactory bean, wired with the TypeService
 * supplied by the imported type configuration.
 */
package com.talsatra.documentunderstanding.prediction.datatypes;

import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(TypeSpringConfig.class)
public class CustomDataTypeFactorySpringConfig {

  @Bean
  public CustomDataTypeFactory customDataTypeFactory(TypeService typeService) {
    return new CustomDataTypeFactory(typeService);
  }
}
