/*
 * Checked wrapper for the content-service failure hit while building a request.
 */
package com.talsatra.documentunderstanding.client.service;

public class DocumentExtractionRequestFactoryException extends Exception {
    public DocumentExtractionRequestFactoryException(Throwable e) {
        super(e);
    }
}
