/*
 * Produces processor-ID resolvers from either admin-console OCR properties or an already built
 * GoogleConfiguration. The properties overload converts through the IX converter and delegates to
 * the configuration overload. That overload obtains a DocumentProcessorClient from the client
 * factory and wraps it in a ProcessorIdResolverImpl. Both entry points therefore share one path,
 * and each call yields a new resolver with its own client.
 */
package com.talsatra.documentunderstanding.client.google.v1.processor.impl;

import com.talsatra.documentunderstanding.adminconsole.ix.DocumentUnderstandingIxConverter;
import com.talsatra.documentunderstanding.client.google.v1.processor.CoreProcessorIdResolverFactory;
import com.talsatra.documentunderstanding.client.google.v1.processor.DocumentProcessorClient;
import com.talsatra.documentunderstanding.client.google.v1.processor.ProcessorClientFactory;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.DocumentExtractionOcrProperties;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.contracts.documentextraction.IxProcessorIdResolverFactory;

/**
 * Implementing both interfaces lets one instance serve admin-console callers, which hold OCR
 * properties, and core callers, which hold a GoogleConfiguration.
 */
public class ProcessorIdResolverFactoryImpl
        implements IxProcessorIdResolverFactory, CoreProcessorIdResolverFactory {
    private final DocumentUnderstandingIxConverter ixConverter;
    private final ProcessorClientFactory processorClientFactory;

    public ProcessorIdResolverFactoryImpl(
            final DocumentUnderstandingIxConverter ixConverter,
            final ProcessorClientFactory processorClientFactory) {
        this.ixConverter = ixConverter;
        this.processorClientFactory = processorClientFactory;
    }

    @Override
    public ProcessorIdResolver create(final DocumentExtractionOcrProperties ocrProperties) {
        // The converted configuration is passed on unchanged; this method does no validation of
        // it.
        GoogleConfiguration googleConfiguration = ixConverter.convertProperties(ocrProperties);
        return create(googleConfiguration);
    }

    @Override
    public ProcessorIdResolver create(final GoogleConfiguration googleConfiguration) {
        final DocumentProcessorClient documentProcessorClient = processorClientFactory.create(googleConfiguration);
        return new ProcessorIdResolverImpl(documentProcessorClient);
    }
}
