/*
 * Builds a DocumentProcessorClient bound to a given GoogleConfiguration.
 */
package com.talsatra.documentunderstanding.client.google.v1.processor;

import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;

/**
 * Create Document Understanding Processor Clients
 * 
 */
public interface ProcessorClientFactory {
    DocumentProcessorClient create(GoogleConfiguration googleConfiguration);
}
