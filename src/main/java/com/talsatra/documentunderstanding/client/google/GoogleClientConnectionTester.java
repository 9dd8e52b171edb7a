package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingLocalizer;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.configuration.testconnection.TestConnectionResult;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.appiancorp.suiteapi.knowledge.Document;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests a Google configuration against Google itself: the processor id must resolve, a small test
 * document must upload to the source bucket, and the destination bucket must accept and list a
 * test object and list it back. The test object is named like a v1beta2 result of the test file,
 * so every storage client's listing by the test file name finds it.
 */
public class GoogleClientConnectionTester {
  private static final Logger LOG = LoggerFactory.getLogger(GoogleClientConnectionTester.class);
  private static final String TEST_FILE_PREFIX = "test-connection-";
  private static final String TEST_FILE_CONTENT = "{}";
  private static final String TEST_RESULT_SUFFIX = "-results/test.json";

  private final DocumentUnderstandingLocalizer localizer;
  private final GoogleConfiguration configuration;
  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final GoogleStorageClient storageClient;
  private final ProcessorIdResolver processorIdResolver;

  /**
   * The vision client and Google client are accepted for the callers' sake; the test starts no
   * extraction job.
   */
  public GoogleClientConnectionTester(
      DocumentUnderstandingLocalizer localizer,
      GoogleConfiguration configuration,
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      GoogleStorageClient storageClient,
      GoogleVisionClient visionClient,
      GoogleClient googleClient,
      ProcessorIdResolver processorIdResolver) {
    this.localizer = localizer;
    this.configuration = configuration;
    this.contentServiceAdapter = contentServiceAdapter;
    this.storageClient = storageClient;
    this.processorIdResolver = processorIdResolver;
  }

  public TestConnectionResult testConnection() {
    Long testDocumentId = null;
    try {
      configuration.validate();
      // Reaches Document AI: lists the processors (and creates one if there is none)
      processorIdResolver.resolveProcessorId(null);

      String testFileName = TEST_FILE_PREFIX + UUID.randomUUID();
      testDocumentId = contentServiceAdapter.storeJsonAsDocument(testFileName, TEST_FILE_CONTENT).getId();
      Document testDocument = contentServiceAdapter.getDocument(testDocumentId);
      checkResponse(storageClient.upload(testDocument, testFileName));
      GoogleBucket destinationBucket = new GoogleBucket(configuration.getDestinationBucket(), GoogleBucket.BucketType.DESTINATION);
      checkResponse(storageClient.uploadToBucket(testDocument, testFileName + TEST_RESULT_SUFFIX, destinationBucket));
      checkResponse(storageClient.listContents(testFileName));
      return TestConnectionResult.success();
    } catch (Exception e) {
      LOG.error("Google connection test failed", e);
      return TestConnectionResult.failure(getErrorMessage(e));
    } finally {
      removeTestDocument(testDocumentId);
    }
  }

  /** Throws the response's exception unless the call produced a result. */
  private static void checkResponse(ClientResponse<?> response) {
    if (response.isRetryableError() || response.getResultObject() == null) {
      throw response.getFallbackException();
    }
  }

  private String getErrorMessage(Exception e) {
    if (e instanceof GoogleGenericException) {
      GoogleGenericException googleException = (GoogleGenericException) e;
      String googleMessage = googleException.getGoogleMessage();
      return localizer.getPopulatedPropertyByKeyAndTokens(googleException.getLocalizedErrorKey(),
          googleMessage == null ? "" : googleMessage);
    }
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }

  private void removeTestDocument(Long testDocumentId) {
    if (testDocumentId == null) {
      return;
    }
    try {
      contentServiceAdapter.removeDocument(testDocumentId);
    } catch (Exception e) {
      LOG.warn("Unable to remove the connection test document ({})", testDocumentId, e);
    }
  }
}
