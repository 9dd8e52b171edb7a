package com.talsatra.documentunderstanding.common;

/**
 * Interface for the settings-service key-value-pairs for the Document Extraction Talsatra service
 */
public interface DocumentExtractionTalsatraServiceConfiguration {
    /**
     * @return The URL to the document extraction Talsatra service or null if not defined.
     */
    String getDocumentExtractionServiceUrl();
}
