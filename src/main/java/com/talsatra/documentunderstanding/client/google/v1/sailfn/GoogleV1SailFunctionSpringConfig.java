/*
 * Spring configuration that registers the Google processor-resolution reaction as a bean. It
 * imports the Google processor and document extraction suite configurations alongside it, so the
 * resolver factory and configuration mapper the reaction needs can be injected.
 */
package com.talsatra.documentunderstanding.client.google.v1.sailfn;

import com.talsatra.documentunderstanding.client.google.v1.processor.CoreProcessorIdResolverFactory;
import com.talsatra.documentunderstanding.client.google.v1.processor.DocumentExtractionGoogleProcessorSpringConfig;
import com.appiancorp.documentextraction.DocumentExtractionSuiteSpringConfig;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration.ConfigurationValuesMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Initializes the Google implementations of the various document extraction processor SAIL reactions.
 */
@Import({DocumentExtractionGoogleProcessorSpringConfig.class, DocumentExtractionSuiteSpringConfig.class})
@Configuration
public class GoogleV1SailFunctionSpringConfig {
  
  // Spring injects both parameters, and the reaction keeps them for every later activation.
  @Bean
  public ResolveProcessorReaction createProcessorReaction(
      CoreProcessorIdResolverFactory processorIdResolverFactory,
      ConfigurationValuesMapper configurationValuesMapper
  )  {
    return new ResolveProcessorReaction(processorIdResolverFactory, configurationValuesMapper);
  }
  
}
