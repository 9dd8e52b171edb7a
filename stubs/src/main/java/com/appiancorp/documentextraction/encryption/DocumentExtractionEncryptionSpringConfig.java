// Stand-in for the host platform's encryption Spring configuration: the document-extraction encryption service.
package com.appiancorp.documentextraction.encryption;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DocumentExtractionEncryptionSpringConfig {

  @Bean
  public DocumentExtractionEncryptionService documentExtractionEncryptionService() {
    return new DocumentExtractionEncryptionService();
  }
}
