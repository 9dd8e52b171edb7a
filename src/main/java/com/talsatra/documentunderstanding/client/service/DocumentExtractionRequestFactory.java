/*
 * Builds a DocumentExtractionRequest by pairing a caller-supplied endpoint URL with the enhanced
 * OCR region from configuration and a newly opened content stream for the document ID.
 * Content-service failures are wrapped into one checked exception, so callers handle a single type
 * for them.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.adminconsole.awstextract.EnhancedOcrSupportServiceException;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;

import java.io.IOException;
import java.io.InputStream;

public class DocumentExtractionRequestFactory {
    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    private final DocumentExtractionConfiguration documentExtractionConfiguration;

    public DocumentExtractionRequestFactory(DocumentUnderstandingContentServiceAdapter contentServiceAdapter, DocumentExtractionConfiguration documentExtractionConfiguration) {
        this.contentServiceAdapter = contentServiceAdapter;
        this.documentExtractionConfiguration = documentExtractionConfiguration;
    }

    public DocumentExtractionRequest createRequest(String kvpServiceUrl, Long documentId) throws DocumentExtractionRequestFactoryException, EnhancedOcrSupportServiceException {
        // Read before the stream is opened, so if this lookup throws
        // EnhancedOcrSupportServiceException, no document stream has been created yet.
        String enhancedOcrRegion = documentExtractionConfiguration.getEnhancedOcrRegionValue();
        return new DocumentExtractionRequest(kvpServiceUrl, getDocumentInputStream(documentId), enhancedOcrRegion);
    }


    private InputStream getDocumentInputStream(Long documentId) throws DocumentExtractionRequestFactoryException {
        try {
            return contentServiceAdapter.getDocumentInputStream(documentId);
        } catch (IOException | PermissionsException | InvalidTalsatraDocumentException | InvalidDocumentAttributesException e) {
            // Each of the four content-service failures (I/O, permissions, invalid document,
            // invalid attributes) becomes a DocumentExtractionRequestFactoryException that keeps
            // the original as its cause.
            throw new DocumentExtractionRequestFactoryException(e);
        }
    }
}
