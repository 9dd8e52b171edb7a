package com.talsatra.documentunderstanding.client.google.v1.processor.impl;

import com.talsatra.documentunderstanding.client.google.v1.GoogleV1Constants;
import com.talsatra.documentunderstanding.client.google.v1.ProcessorType;
import com.talsatra.documentunderstanding.client.google.v1.processor.DocumentProcessorClient;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.Processor;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.google.ProcessorIdResolutionException;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class ProcessorIdResolverImpl implements ProcessorIdResolver {
    private final DocumentProcessorClient client;

    public ProcessorIdResolverImpl(final DocumentProcessorClient client) {
        this.client = client;
    }

    /**
     * Finds the first enabled form parser processor in the configured Google Cloud project.
     * If none exists, it creates a new form parser processor with the default display name
     *
     * @param processorIdToPrioritize If not null or empty, the method tries to return this processor first
     * @return The processor ID of the first enabled form parser processor or a new form parser
     *         processor
     * @throws ProcessorIdResolutionException If there is an error listing or creating a processor in the project
     */
    @Override
    public String resolveProcessorId(final String processorIdToPrioritize) throws ProcessorIdResolutionException {
        final List<Processor> processors = listProcessors();
        if (!Strings.isNullOrEmpty(processorIdToPrioritize)) {
            final Optional<Processor> prioritizedProcessor = processors.stream()
                    .filter(p -> processorIdToPrioritize.equals(p.getId()))
                    .findFirst();
            if (prioritizedProcessor.isPresent()) {
                return prioritizedProcessor.get().getId();
            }
        }
        if (processors.size() > 0) {
            return processors.get(0).getId();
        }
        return createProcessor(ProcessorType.FORM_PARSER_PROCESSOR, GoogleV1Constants
                .getDefaultFormProcessorDisplayName());
    }

    private List<Processor> listProcessors() throws ProcessorIdResolutionException {
        try {
            return client.listEnabledFormProcessors();
        } catch (DocumentProcessorClient.ClientException e) {
            throw new ProcessorIdResolutionException(
                    e, ProcessorIdResolutionException.Type.LIST_PROCESSORS, e.getErrorData());
        } catch (DocExtractionGenericException e) {
            throw new ProcessorIdResolutionException(e, ProcessorIdResolutionException.Type.LIST_PROCESSORS);
        } catch (IOException e) {
            throw new ProcessorIdResolutionException(e, ProcessorIdResolutionException.Type.IO);
        }
    }

    private String createProcessor(final ProcessorType processorType, final String name) throws ProcessorIdResolutionException {
        try {
            return client.createProcessor(processorType, name);
        } catch (DocumentProcessorClient.ClientException e) {
            throw new ProcessorIdResolutionException(
                    e, ProcessorIdResolutionException.Type.CREATE_PROCESSOR, e.getErrorData());
        } catch (DocExtractionGenericException e) {
            throw new ProcessorIdResolutionException(e, ProcessorIdResolutionException.Type.CREATE_PROCESSOR);
        } catch (IOException e) {
            throw new ProcessorIdResolutionException(e, ProcessorIdResolutionException.Type.IO);
        }
    }
}
