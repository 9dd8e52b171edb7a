package com.talsatra.documentunderstanding.google;

/**
 * Resolver for API versions that have no processors: the given id is used as is.
 */
public class NoOpProcessorIdResolver implements ProcessorIdResolver {

    @Override
    public String resolveProcessorId(String processorIdToPrioritize) {
        return processorIdToPrioritize;
    }
}
