package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * Moves documents to and from the configured Google Cloud Storage buckets.
 */
public interface GoogleStorageClient {
  /** Uploads the document to the source bucket under the given name. */
  ClientResponse<Boolean> upload(Document document, String uuid) throws DocExtractionGenericException;

  ClientResponse<Boolean> uploadToBucket(Document document, String uuid, GoogleBucket bucket) throws DocExtractionGenericException;

  /** Downloads the results of an operation for one input file and stores them as documents. */
  ClientResponse<List<Document>> download(String operationId, String externalFilename)
      throws TalsatraException, DocExtractionGenericException;

  /** Lists the destination bucket objects matching the prefix. */
  ClientResponse<JsonArray> listContents(String prefixFilter) throws DocExtractionGenericException;

  ClientResponse<Document> downloadIndividualFile(String bucket, String filePath)
      throws DocExtractionGenericException, TalsatraException;
}
