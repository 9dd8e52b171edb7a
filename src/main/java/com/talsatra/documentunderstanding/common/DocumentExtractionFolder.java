package com.talsatra.documentunderstanding.common;

import java.util.Optional;

/**
 * Service for interacting with the Document Extraction folder
 */
public interface DocumentExtractionFolder {
    /**
     * @return The ID of the document extraction folder, if one exists, otherwise creates
     * the folder and returns the ID of the folder
     */
    Long getId();

    /**
     * @return The ID of the document extraction folder, if one exists, otherwise returns an empty optional
     */
    Optional<Long> getIdIfExists();
}
