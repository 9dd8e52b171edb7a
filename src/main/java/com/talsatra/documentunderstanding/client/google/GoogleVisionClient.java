package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;

import java.util.Collection;

/**
 * Starts Document AI batch jobs on documents already uploaded to the source bucket (named by their
 * uuids) and polls the operations they create. A started job answers with the operation id.
 */
public interface GoogleVisionClient {
  ClientResponse<String> startOcr(String uuid) throws DocExtractionGenericException, DocExtractionVendorException;

  ClientResponse<String> startOcr(Collection<String> uuids) throws DocExtractionGenericException, DocExtractionVendorException;

  ClientResponse<String> startOcr(Collection<String> uuids, String processorId)
      throws DocExtractionGenericException, DocExtractionVendorException;

  ClientResponse<OcrOperationStatus> pollOperation(String operationId);
}
