package com.talsatra.documentunderstanding.client.google.v1.processor;

import com.talsatra.documentunderstanding.client.google.v1.ProcessorType;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.Processor;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Abstraction for interacting with Google document processors.
 */
public interface DocumentProcessorClient {
    class ClientException extends Exception {
        private final Map<String, Object> errorData;

        public ClientException(final Map<String, Object> errorData) {
            this(null, errorData);
        }

        public ClientException(final Throwable e,
                               final Map<String, Object> errorData) {
            super(e);
            this.errorData = errorData;
        }

        public Map<String, Object> getErrorData() {
            return errorData;
        }
    }

    /** Lists all enabled form-parser processors. */
    List<Processor> listEnabledFormProcessors() throws DocExtractionGenericException, ClientException, IOException;

    /**
     * Creates a document processor of the given {@link ProcessorType} with the given display name.
     * Returns the newly-created processor's ID.
     */
    String createProcessor(ProcessorType type, String displayName) throws DocExtractionGenericException, ClientException, IOException;
}
