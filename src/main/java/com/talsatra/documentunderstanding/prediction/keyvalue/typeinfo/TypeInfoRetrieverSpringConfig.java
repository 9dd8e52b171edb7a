/*
 * Registers the two retrievers as Spring beans. Their TypeService and DatatypeXsdSchemaRetriever
 * parameters are resolved from the application context, which includes the beans of the imported
 * TypeSpringConfig.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo;

import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.type.TypeSpringConfig;
import com.appiancorp.type.config.xsd.DatatypeXsdSchemaRetriever;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TypeSpringConfig.class})
public class TypeInfoRetrieverSpringConfig {

  @Bean
  public TypeInfoRetriever typeInfoRetriever(TypeService typeService) {
    return new TypeInfoRetriever(typeService);
  }

  // The CDT retriever also needs the schema retriever, because it reads key annotations from XSD
  // schemas.
  @Bean
  public CdtTypeInfoRetriever cdtTypeInfoRetriever(DatatypeXsdSchemaRetriever datatypeXsdSchemaRetriever, TypeService typeService) {
    return new CdtTypeInfoRetriever(datatypeXsdSchemaRetriever, typeService);
  }
}
