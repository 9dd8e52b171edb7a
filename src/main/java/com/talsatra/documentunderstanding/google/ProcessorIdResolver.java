package com.talsatra.documentunderstanding.google;

/**
 * Finds the Google document processor to send extraction jobs to.
 */
public interface ProcessorIdResolver {

    /**
     * @param processorIdToPrioritize a processor id to prefer when it is still usable; may be null or empty
     * @return the id of the processor to use
     * @throws ProcessorIdResolutionException if the processors cannot be listed or created
     */
    String resolveProcessorId(String processorIdToPrioritize) throws ProcessorIdResolutionException;
}
