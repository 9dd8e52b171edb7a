/*
 * Talks to the Google Cloud Storage JSON API through the inherited REST plumbing. It uploads a
 * document's bytes to a bucket as an object named by a uuid, lists the configured destination
 * bucket by name prefix, and turns listed or fetched objects into stored documents through the
 * content service adapter. Each public method returns a ClientResponse holding either a result or
 * a retry signal. Transient HTTP statuses and I/O errors become retries, while invalid-bucket and
 * other failures become InvalidBucketException or DocExtractionGenericException. download depends
 * on listContents, and the network reads go through readDownloadResponseContent or
 * getCloseableResponse, which share URI parsing and the auth header step.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleBucket;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.GoogleStorageClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.exception.InvalidBucketException;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.StatusAndError;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleStorageClientImpl extends RestClient implements GoogleStorageClient {

  /**
   * Used by download and downloadIndividualFile to store fetched JSON as documents.
   */
  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;

  /**
   * Supplies the source bucket for upload and the destination bucket for listContents; the names
   * are read from it on each call.
   */
  private final GoogleConfiguration configuration;

  /**
   * The same client is also handed to the base class; this reference is used for every request
   * this class executes itself.
   */
  private final InternalHttpClient httpClient;
  private static final Logger LOG = LoggerFactory.getLogger(GoogleStorageClientImpl.class);
  private static final List<String> STORAGE_SCOPES = ImmutableList.of("https://www.googleapis.com/auth/cloud-platform");

  /**
   * Package-visible listing URL; listContents fills the bucket and prefix placeholders with
   * URL-encoded values.
   */
  static final String GOOGLE_LIST_BUCKET_OBJECTS_FORMAT = "https://storage.googleapis.com/storage/v1/b/%s/o?prefix=%s";
  /**
   * A simple media upload: the request body is the raw object bytes, and the name parameter, here
   * the encoded uuid, becomes the object name.
   */
  private static final String INSERT_ENDPOINT_FORMAT = "https://www.googleapis.com/upload/storage/v1/b/%s/o?uploadType=media&name=%s";
  private static final String GET_FILE_ENDPOINT_FORMAT = "https://storage.googleapis.com/storage/v1/b/%s/o/%s";

  /**
   * Field names read from the list response: items holds the object array, and each item's
   * mediaLink and name give its download URL and object name.
   */
  private static final String ITEMS_KEY = "items";
  private static final String MEDIA_LINK_KEY = "mediaLink";
  private static final String NAME_KEY = "name";

  // Error codes we will receive from an invalid bucket
  private static final List<Integer> INVALID_BUCKET_HTTP_CODES = Arrays.asList(
      HttpStatus.SC_BAD_REQUEST, HttpStatus.SC_FORBIDDEN, HttpStatus.SC_NOT_FOUND);

  public GoogleStorageClientImpl(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      GoogleConfiguration configuration,
      InternalHttpClient httpClient,
      ScopedCredentialsGenerator scopedCredentialsGenerator) {
    super(configuration, httpClient, scopedCredentialsGenerator);
    this.contentServiceAdapter = contentServiceAdapter;
    this.configuration = configuration;
    this.httpClient = httpClient;
  }


  @Override
  public ClientResponse<Boolean> upload(Document document, String uuid) throws DocExtractionGenericException {
    // Always targets the configured source bucket, tagged SOURCE for any InvalidBucketException
    // built from it.
    GoogleBucket sourceBucket = new GoogleBucket(configuration.getSourceBucket(), GoogleBucket.BucketType.SOURCE);
    return this.uploadToBucket(document, uuid, sourceBucket);
  }

  @Override
  protected List<String> getScopes() {
    return STORAGE_SCOPES;
  }

  @Override
  public ClientResponse<Boolean> uploadToBucket(Document document, String uuid, GoogleBucket bucket) throws DocExtractionGenericException {
    // Both values are encoded before String.format puts them into the query string verbatim.
    final String encodedBucket = urlEncodeString(bucket.getName());
    final String encodedUuid = urlEncodeString(uuid);

    String insertEndpoint = String.format(INSERT_ENDPOINT_FORMAT, encodedBucket, encodedUuid);
    HttpPost postRequest = new HttpPost(insertEndpoint);
    BasicHttpEntity entity = new BasicHttpEntity();
    try {
      // Any exception from setting the auth header or opening the document stream falls to the
      // generic catch below and is wrapped.
      setAuthHeader(postRequest);
      // The document's stream becomes the request body directly, so the file is streamed rather
      // than buffered and the entity length is left unset.
      entity.setContent(document.getInputStream());
      postRequest.setEntity(entity);
      postRequest.setHeader("Content-Type", ContentType.APPLICATION_OCTET_STREAM.getMimeType());
      // try-with-resources closes the response on every path, including the throws below.
      try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
        int statusCode = responseStatusCode(response);
        if (isNotSuccessCode(statusCode)) {
          // The metric name ends with the status, for example ...startJob.upload.503 for a 503
          // response.
          ProductMetricsAggregatedDataCollector.recordData(
              "documentExtraction.execution.startDocExtraction.google.error.startJob.upload." + statusCode
          );
          LOG.error("Non 200 Status code ({}) for uuid ({}) when uploading to bucket {}", statusCode, uuid, bucket.getName());
          // Retryable statuses return before the body is parsed, so a transient failure never
          // reaches the invalid-bucket check; a credential error goes along as the fallback
          // exception.
          if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
            return ClientResponse.retryResponseWithException(DocExtractionGenericException.buildCredentialError(null));
          }
          Gson gson = new Gson();
          InputStream source = response.getEntity().getContent();
          Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8);
          // Non-retryable failures are expected to carry a JSON error body; if Gson cannot parse
          // it, its exception is wrapped by the generic catch.
          StatusAndError statusAndError = gson.fromJson(reader, StatusAndError.class);
          StatusAndError.JsonError jsonError = statusAndError.getError();
          // This compares the code inside the JSON error, not the HTTP status line: 400, 403 or
          // 404 there marks the bucket invalid, and any other code becomes a credential error.
          if (INVALID_BUCKET_HTTP_CODES.contains(jsonError.getCode())) {
            // Only the first error detail's message is reported; an empty errors list makes get(0)
            // throw, and the generic catch wraps that.
            StatusAndError.JsonError.ErrorDetail firstErrorDetail = jsonError.getErrors().get(0);
            throw InvalidBucketException.buildBucketException(bucket, firstErrorDetail.getMessage());
          } else {
            throw DocExtractionGenericException.buildCredentialError(null);
          }
        }
        // Any success status counts as written; the response body is not read.
        return ClientResponse.buildResponse(true);
      }
    } catch (DocExtractionGenericException e) {
      // Rethrow
      throw e;
    } catch (Exception e) {
      // This is reached only by failures that are not already DocExtractionGenericException, such
      // as I/O errors from execute or an unreadable error body; the catch above lets exceptions
      // built earlier pass through unwrapped and without this metric.
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.google.error.startJob.upload"
      );
      LOG.error("Unable to create upload request for uuid (" + uuid + ") to bucket (" + bucket + ")", e);
      throw new DocExtractionGenericException(e);
    }
  }

  /**
   * Reads the response content from a GET request. The caller of this method takes responsibility for checking the result
   */
  private ClientResponse<String> readDownloadResponseContent(String url) throws DocExtractionGenericException {
    return readDownloadResponseContent(url, false);
  }

  /**
   * Status handling runs in a fixed order. A non-success status is logged, a retryable status
   * returns a retry, and only then does requireSuccess turn the remaining non-success codes into a
   * credential error. Without requireSuccess, an error body comes back as a normal result, which
   * listContents relies on.
   */
  private ClientResponse<String> readDownloadResponseContent(String url, boolean requireSuccess) throws DocExtractionGenericException {
    URI requestUri = buildRequestUrl(url);
    HttpGet downloadRequest = new HttpGet(requestUri);
    setAuthHeader(downloadRequest);
    try (CloseableHttpResponse response = httpClient.execute(downloadRequest)) {
      int statusCode = response.getStatusLine().getStatusCode();
      if (isNotSuccessCode(statusCode)) {
        LOG.error("Non 200 Status code ({}) downloading file from destination bucket", statusCode);
      }
      if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
        return ClientResponse.retryResponse();
      }
      if (requireSuccess && isNotSuccessCode(statusCode)) {
        throw DocExtractionGenericException.buildCredentialError(null);
      }
      // The body is read while the response is still open; once the try block closes it, the
      // entity can no longer be read.
      return ClientResponse.buildResponse(EntityUtils.toString(response.getEntity()));
    } catch (ClientProtocolException e) {
      LOG.error("Unable to read response content from GET request to url (" + url + ")", e);
      throw new DocExtractionGenericException(e);
    } catch (IOException e) {
      LOG.error("IOException reading response content from GET request to url (" + url + ") - retrying", e);
      return ClientResponse.retryResponse();
    }
  }

  /**
   * This method is called when making requests that will use the closeable response elsewhere, this throws as
   * opposed to using the retry response as it allows this method to be used anywhere a closeable method is expected.
   */
  private CloseableHttpResponse getCloseableResponse(String url) throws DocExtractionGenericException, IOException {
    URI requestUrl = buildRequestUrl(url);
    HttpGet downloadRequest = new HttpGet(requestUrl);
    setAuthHeader(downloadRequest);
    try {
      // The caller owns the returned response and must close it; download does this with
      // try-with-resources.
      return httpClient.execute(downloadRequest);
    } catch (ClientProtocolException e) {
      LOG.error("Unable to execute GET request to url (" + url + ")", e);
      throw new DocExtractionGenericException(e);
    }
  }

  private URI buildRequestUrl(String url) throws DocExtractionGenericException {
    URI requestUri;
    try {
      // A string with illegal characters, such as an unencoded space, fails here and is rethrown
      // as DocExtractionGenericException; mediaLink values from a listing are passed in as given.
      requestUri = new URI(url);
    } catch (URISyntaxException e) {
      LOG.error("Malformed URL provided. Received: {}", url);
      throw new DocExtractionGenericException(e);
    }
    return requestUri;
  }

  @Override
  public ClientResponse<List<Document>> download(final String operationId, final String externalFilename)
      throws TalsatraException, DocExtractionGenericException {
    // operationId is the listing prefix, so only objects whose names start with it are considered.
    ClientResponse<JsonArray> listBucketContentsResponse = listContents(operationId);
    if (listBucketContentsResponse.isRetryableError()) {
      return ClientResponse.retryResponse();
    }
    // A null result without the retry flag is the invalid-bucket case from listContents, and its
    // InvalidBucketException is thrown here.
    if (listBucketContentsResponse.getResultObject() == null) {
      throw listBucketContentsResponse.getFallbackException();
    }
    JsonArray items = listBucketContentsResponse.getResultObject();
    List<Document> documents = new ArrayList<>();
    for (JsonElement item : items) {
      if (getKeyValueAsString(item, NAME_KEY).contains(externalFilename)) {
        String mediaText = getKeyValueAsString(item, MEDIA_LINK_KEY);
        Document document;
        try (CloseableHttpResponse response = getCloseableResponse(mediaText)) {
          int statusCode = response.getStatusLine().getStatusCode();
          if (isNotSuccessCode(statusCode)) {
            LOG.error("Non 200 Status code ({}) downloading media link item from destination bucket", statusCode);
          }
          // A retryable status on any one item ends the whole download with a retry, and the
          // documents gathered so far in this call are not returned.
          if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
            return ClientResponse.retryResponse();
          }
          // Other non-success statuses fail with a credential error instead of storing an error
          // body.
          if (isNotSuccessCode(statusCode)) {
            throw DocExtractionGenericException.buildCredentialError(null);
          }
          String name = getKeyValueAsString(item, NAME_KEY);
          InputStream rawDocStream = response.getEntity().getContent();
          // The adapter consumes the stream before the response is closed at the end of the try
          // block.
          document = contentServiceAdapter.storeJsonAsDocument(name, rawDocStream);
        } catch (IOException e) {
          LOG.warn("IOException trying to to execute GET request to url (" + mediaText + ") - retrying", e);
          return ClientResponse.retryResponse();
        }
        documents.add(document);
      }
    }
    return ClientResponse.buildResponse(documents);
  }

  /** This returns the contents of the destination bucket, the method call should check the properties of the ClientResponse
   * to determine if this should be retried.
   *
   * @param prefixFilter filters by file name within the destination bucket. You can pass an empty string to not filter.
   */
  @Override
  public ClientResponse<JsonArray> listContents(String prefixFilter) throws DocExtractionGenericException {
    // Always lists the configured destination bucket, tagged DESTINATION for the error response
    // below.
    GoogleBucket destinationBucket = new GoogleBucket(configuration.getDestinationBucket(), GoogleBucket.BucketType.DESTINATION);
    final String encodedBucket = urlEncodeString(destinationBucket.getName());
    final String encodedPrefixFilter = urlEncodeString(prefixFilter);
    String listEndpoint = String.format(GOOGLE_LIST_BUCKET_OBJECTS_FORMAT, encodedBucket, encodedPrefixFilter);
    // Uses the non-strict read, so an HTTP error response comes back as a string and is recognized
    // below by its error field.
    ClientResponse<String> entityResponse = readDownloadResponseContent(listEndpoint);
    if (entityResponse.isRetryableError()) {
      return ClientResponse.retryResponse();
    }
    String entity = entityResponse.getResultObject();
    // The body must be a JSON object; anything else makes Gson throw.
    JsonObject listResponse = new JsonParser().parse(entity).getAsJsonObject();
    if (listResponse.get("error") != null) {
      StatusAndError statusAndError = new Gson().fromJson(entity, StatusAndError.class);
      StatusAndError.JsonError jsonError = statusAndError.getError();
      // The error is returned, not thrown: the response has a null result and an
      // InvalidBucketException fallback holding the destination bucket and the API's message.
      return new ClientResponse<>(false, null, InvalidBucketException.buildBucketException(destinationBucket, jsonError.getMessage()));
    }
    // When there is no items key, an empty array is returned, so callers can iterate without a
    // null check.
    return ClientResponse.buildResponse(listResponse.has(ITEMS_KEY) ? listResponse.get(ITEMS_KEY).getAsJsonArray() : new JsonArray());
  }

  /**
   * Downloads an individual file from the given bucket and stores the response content as a document.
   */
  @Override
  public ClientResponse<Document> downloadIndividualFile(String bucket, String filePath) throws DocExtractionGenericException, TalsatraException {
    final String encodedBucket = urlEncodeString(bucket);
    final String encodedFilename = urlEncodeString(filePath);

    String fileEndpoint = String.format(GET_FILE_ENDPOINT_FORMAT, encodedBucket, encodedFilename);
    // Strict read: a non-retryable error status throws a credential error instead of returning the
    // error body.
    ClientResponse<String> entityResponse = readDownloadResponseContent(fileEndpoint, true);

    if (entityResponse.isRetryableError()) {
      // Both retryable statuses and I/O errors arrive here, and the retry carries a credential
      // error as its fallback.
      return ClientResponse.retryResponseWithException(DocExtractionGenericException.buildCredentialError(null));
    }

    // The response text is stored with the file path as the document name.
    Document storedDocument = contentServiceAdapter.storeJsonAsDocument(filePath, entityResponse.getResultObject());
    return ClientResponse.buildResponse(storedDocument);
  }

  /**
   * The item must be a JSON object whose key holds a primitive; a missing key yields a null
   * primitive, and getAsString then throws NullPointerException.
   */
  private String getKeyValueAsString(JsonElement blobItem, String key) {
    JsonObject itemAsJsonObject = blobItem.getAsJsonObject();

    JsonPrimitive valuePrimitive = itemAsJsonObject.getAsJsonPrimitive(key);
    return valuePrimitive.getAsString();
  }
}
