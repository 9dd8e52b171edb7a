/*
 * Converts a vendor's downloaded result documents into an OcrResult; each Google API version
 * supplies its own implementation to its client.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.IOException;
import java.util.List;

public interface DocumentUnderstandingResponseToOcrResult {
    OcrResult interpretDocuments(List<Document> documents) throws DocExtractionException, IOException;
}
