// Stand-in for the host platform's type configuration: the type service and the schema reader.
package com.appiancorp.type;

import com.appiancorp.type.config.xsd.DatatypeXsdSchemaRetriever;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TypeSpringConfig {
  @Bean
  public TypeRegistry typeRegistry() {
    return new TypeRegistry();
  }

  @Bean
  public DatatypeXsdSchemaRetriever datatypeXsdSchemaRetriever(TypeRegistry typeRegistry) {
    return new DatatypeXsdSchemaRetriever(typeRegistry);
  }
}
