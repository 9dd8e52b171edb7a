// Stand-in for the host platform's suite Spring configuration: the document-extraction admin-console
// settings and the proxy settings.
package com.appiancorp.suite;

import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionSpringConfig;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suite.cfg.ProxyConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DocumentExtractionEncryptionSpringConfig.class)
public class SuiteSpringConfig {

  @Bean
  public DocumentExtractionConfiguration documentExtractionConfiguration(DocumentExtractionEncryptionService encryptionService) {
    return new DocumentExtractionConfiguration(encryptionService);
  }

  @Bean
  public ProxyConfiguration proxyConfiguration() {
    return new ProxyConfiguration();
  }
}
