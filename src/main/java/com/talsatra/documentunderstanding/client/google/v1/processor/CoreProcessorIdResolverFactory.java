package com.talsatra.documentunderstanding.client.google.v1.processor;

import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;

/**
 * Creates a {@link ProcessorIdResolver} for the Document Understanding engine.
 */
public interface CoreProcessorIdResolverFactory {
    /**
     * Returns a {@link ProcessorIdResolver} using the provided {@link GoogleConfiguration}.
     */
    ProcessorIdResolver create(GoogleConfiguration googleConfiguration);
}
