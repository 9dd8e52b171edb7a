/*
 * Registers the value-mapping beans with Spring: a list mapper, a datatype mapper that depends on
 * it, and the applier factory.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DocumentUnderstandingCommonSpringConfig.class)
public class ValueMappingSpringConfig {

  @Bean
  public CustomDatatypeListMapper customDatatypeListMapper(){
    return new CustomDatatypeListMapper();

  }

  /**
   * Spring injects both parameters. The feature toggles are not defined in this class, so they
   * must come from the imported common configuration or from elsewhere in the context.
   */
  @Bean
  public CustomDatatypeMapper customDatatypeMapper(DocumentExtractionFeatureToggles documentExtractionFeatureToggles,
      CustomDatatypeListMapper customDatatypeListMapper) {
    return new CustomDatatypeMapper(documentExtractionFeatureToggles, customDatatypeListMapper);
  }


  @Bean
  public ValueMappingApplierFactory valueMappingApplierFactory(){
    return new ValueMappingApplierFactory();
  }

}
