// Stand-in for the host platform's document-extraction settings Spring configuration: the mapper of
// admin-console configuration properties.
package com.appiancorp.documentextraction;

import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionSpringConfig;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration.ConfigurationValuesMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DocumentExtractionEncryptionSpringConfig.class)
public class DocumentExtractionSuiteSpringConfig {

  @Bean
  public ConfigurationValuesMapper configurationValuesMapper(DocumentExtractionEncryptionService encryptionService) {
    return new ConfigurationValuesMapper(encryptionService);
  }
}
