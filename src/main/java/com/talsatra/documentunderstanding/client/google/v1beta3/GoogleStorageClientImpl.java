/*
 * Moves documents into and out of Google Cloud Storage over its JSON REST API, using the shared
 * HTTP client and auth headers set through the RestClient parent. Uploads send a document's bytes
 * as the body of a POST that names the object after a uuid. Downloads list the configured
 * destination bucket under a prefix, then fetch each matching object's media link and store it
 * through the content service adapter. Retryable status codes and most IO failures come back as
 * retry responses rather than exceptions, while other failures become
 * DocExtractionGenericException or an InvalidBucketException. getScopes replaces the parent's
 * scope list with the single cloud-platform scope.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleBucket;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.GoogleStorageClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1beta3.exception.InvalidBucketException;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.StatusAndError;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.base.Charsets;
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

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final GoogleConfiguration configuration;
  /**
   * Kept here as well as handed to the parent, because every request in this class is executed
   * directly on it.
   */
  private final InternalHttpClient httpClient;

  private static final Logger LOG = LoggerFactory.getLogger(GoogleStorageClientImpl.class);

  private static final List<String> STORAGE_SCOPES = ImmutableList
      .of("https://www.googleapis.com/auth/cloud-platform");

  /**
   * Package-private format taking the bucket and the prefix; both must be URL-encoded before they
   * are substituted.
   */
  static final String GOOGLE_LIST_BUCKET_OBJECTS_FORMAT = "https://storage.googleapis.com/storage/v1/b/%s/o?prefix=%s";

  /**
   * With uploadType=media the request body is the raw object bytes, and the object name travels
   * only in the query string.
   */
  private static final String INSERT_ENDPOINT_FORMAT = "https://www.googleapis.com/upload/storage/v1/b/%s/o?uploadType=media&name=%s";
  private static final String GET_FILE_ENDPOINT_FORMAT = "https://storage.googleapis.com/storage/v1/b/%s/o/%s";

  private static final String ITEMS_KEY = "items";
  private static final String MEDIA_LINK_KEY = "mediaLink";
  private static final String NAME_KEY = "name";

  /**
   * HTTP codes that, when found in the JSON error body of a failed upload, are reported as a
   * bucket problem rather than a credential problem.
   */
  private static final List<Integer> INVALID_BUCKET_HTTP_CODES = Arrays.asList(HttpStatus.SC_BAD_REQUEST, HttpStatus.SC_FORBIDDEN, HttpStatus.SC_NOT_FOUND);

  public GoogleStorageClientImpl(
      final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      final GoogleConfiguration configuration,
      final InternalHttpClient httpClient,
      final ScopedCredentialsGenerator scopedCredentialsGenerator) {
    super(configuration, httpClient, scopedCredentialsGenerator);
    this.contentServiceAdapter = contentServiceAdapter;
    this.configuration = configuration;
    this.httpClient = httpClient;
  }

  /**
   * Uploads the document to the configured source bucket.
   */
  @Override
  public ClientResponse<Boolean> upload(final Document document, final String uuid)
      throws DocExtractionGenericException {

    // The source bucket is rebuilt from configuration on every call, so a configuration change
    // applies to the next upload.
    final GoogleBucket sourceBucket = new GoogleBucket(configuration.getSourceBucket(), GoogleBucket.BucketType.SOURCE);
    return uploadToBucket(document, uuid, sourceBucket);
  }

  @Override
  protected List<String> getScopes() {
    return STORAGE_SCOPES;
  }

  @Override
  public ClientResponse<Boolean> uploadToBucket(final Document document, final String uuid, final GoogleBucket bucket)
      throws DocExtractionGenericException {

    // Encode the bucket name and uuid in an HTTP-safe way
    final String encodedBucket = urlEncodeString(bucket.getName());
    // Both values are substituted into the URL, so they are encoded first to keep reserved
    // characters from changing its structure.
    final String encodedUuid = urlEncodeString(uuid);

    final String insertEndpoint = String.format(INSERT_ENDPOINT_FORMAT, encodedBucket, encodedUuid);
    final HttpPost postRequest = new HttpPost(insertEndpoint);
    final BasicHttpEntity entity = new BasicHttpEntity();

    try {
      // Called inside the try so that a failure while building the header is logged, counted and
      // wrapped by the generic catch below.
      setAuthHeader(postRequest);
      final InputStream documentStream = document.getInputStream();
      // The entity wraps the document stream itself, so the document is streamed rather than
      // buffered, and no content length is set.
      entity.setContent(documentStream);
      postRequest.setEntity(entity);
      postRequest.setHeader("Content-Type", ContentType.APPLICATION_OCTET_STREAM.getMimeType());

      // Try-with-resources on the already opened stream closes both the document stream and the
      // response, even when a branch below returns or throws.
      try (documentStream; final CloseableHttpResponse response = httpClient.execute(postRequest)) {
        final int statusCode = responseStatusCode(response);

        if (isNotSuccessCode(statusCode)) {
          ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.google.error.startJob.upload." + statusCode);
          LOG.error("Non 200 Status code ({}) for uuid ({}) when uploading to bucket {}", statusCode, uuid, bucket.getName());
          // Retryable codes return before the body is read, carrying a credential error that the
          // caller can throw instead of retrying.
          if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
            return ClientResponse.retryResponseWithException(DocExtractionGenericException.buildCredentialError(null));
          }
          final Gson gson = new Gson();
          final InputStream source = response.getEntity().getContent();
          final Reader reader = new InputStreamReader(source, Charsets.UTF_8);
          // The error body is parsed as JSON, and the code inside that body, not the HTTP status,
          // decides the branch below: for example, a body code of 404 leads to an
          // InvalidBucketException built from the first error detail's message.
          final StatusAndError statusAndError = gson.fromJson(reader, StatusAndError.class);
          final StatusAndError.JsonError jsonError = statusAndError.getError();
          if (INVALID_BUCKET_HTTP_CODES.contains(jsonError.getCode())) {
            // Bucket might not exist. Throw a custom exception.
            final StatusAndError.JsonError.ErrorDetail firstErrorDetail = jsonError.getErrors().get(0);
            throw InvalidBucketException.buildBucketException(bucket, firstErrorDetail.getMessage());
          }
          // Any other failure code, such as 401, is reported as a credential error.
          throw DocExtractionGenericException.buildCredentialError(null);
        }
      }
      return ClientResponse.buildResponse(Boolean.TRUE);
    } catch (DocExtractionGenericException e) {
      // Exceptions of this type raised above are rethrown unchanged, so the generic catch does not
      // wrap them again or record the general failure metric.
      throw e;
    } catch (Exception e) {
      // This metric has no status code suffix because it counts failures that produced no usable
      // status, such as a stream or network error.
      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.google.error.startJob.upload");
      LOG.error("Unable to create upload request for uuid (" + uuid + ") to bucket (" + bucket + ")", e);
      throw new DocExtractionGenericException(e);
    }
  }

  // Reads the responseContent as a String from the response of a request to the specified url
  private ClientResponse<String> readDownloadResponseContent(final String url) throws DocExtractionGenericException {
    // Without requireSuccess, the body of a non-success, non-retryable response is still returned,
    // which lets listContents inspect its error field.
    return readDownloadResponseContent(url, false);
  }

  /**
   * Returns the whole body as a String, a retry response for retryable codes or IO errors, or
   * throws when requireSuccess is set and the code is a non-retryable failure.
   */
  private ClientResponse<String> readDownloadResponseContent(final String url, final boolean requireSuccess) throws DocExtractionGenericException {
    final HttpGet downloadRequest = new HttpGet(url);
    setAuthHeader(downloadRequest);

    try (final CloseableHttpResponse response = httpClient.execute(downloadRequest)) {
      final int statusCode = response.getStatusLine().getStatusCode();

      if (isNotSuccessCode(statusCode)) {
        LOG.error("Non 200 Status code ({}) downloading file from destination bucket", statusCode);
      }

      // Checked before requireSuccess, so a retryable code returns a retry response and never
      // throws.
      if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
        return ClientResponse.retryResponse();
      }

      if (requireSuccess && isNotSuccessCode(statusCode)) {
        throw DocExtractionGenericException.buildCredentialError(null);
      }

      return ClientResponse.buildResponse(EntityUtils.toString(response.getEntity()));
    } catch (final ClientProtocolException e) {
      LOG.error("Unable to read response content from GET request to url (" + url + ")", e);
      throw new DocExtractionGenericException(e);
    } catch (final IOException e) {
      // Let an IOException from attempting to read closeable response from the url go before re-attempting the API call.
      LOG.error("IOException reading response content from GET request to url (" + url + ") - retrying", e);
      return ClientResponse.retryResponse();
    }
  }

  // Returns the closeable response from the GET request to the specified url
  private CloseableHttpResponse getCloseableResponse(final String url) throws DocExtractionGenericException, IOException {
    final HttpGet downloadRequest = new HttpGet(url);
    setAuthHeader(downloadRequest);

    try {
      // The caller owns the returned response and must close it.
      return httpClient.execute(downloadRequest);
    } catch (final ClientProtocolException e) {
      LOG.error("Unable to execute GET request to url (" + url + ")", e);
      // Only protocol errors are wrapped; other IOExceptions propagate to the caller, and download
      // turns them into a retry.
      throw new DocExtractionGenericException(e);
    }
  }

  /**
   * Lists the destination bucket with operationId as the prefix, then downloads and stores every
   * listed object whose name contains externalFilename. A retryable failure on any item returns a
   * retry response, and the documents collected so far in this call are not returned.
   */
  @Override
  public ClientResponse<List<Document>> download(final String operationId, final String externalFilename) throws TalsatraException, DocExtractionGenericException {

    // list Bucket content to get file of interest
    final ClientResponse<JsonArray> listBucketContentsResponse = listContents(operationId);

    if (listBucketContentsResponse.isRetryableError()) {
      return ClientResponse.retryResponse();
    }

    // A null result without a retry flag means listContents returned its error response, whose
    // fallback exception is an InvalidBucketException.
    if (listBucketContentsResponse.getResultObject() == null) {
      throw listBucketContentsResponse.getFallbackException();
    }

    final JsonArray items = listBucketContentsResponse.getResultObject();
    final List<Document> documents = new ArrayList<>();
    // The match is a substring test: for example, "abc" matches both "op/abc-0.json" and
    // "op/abc-1.json", so several documents can come back, and an empty listing yields an empty
    // list.
    for (final JsonElement item : items) {
      // check for file of interest
      if (getKeyValueAsString(item, NAME_KEY).contains(externalFilename)) {
        // Media Link is the url from which the content of the item can be downloaded
        final String mediaText = getKeyValueAsString(item, MEDIA_LINK_KEY);

        final Document document;
        // The response is closed when this block ends, so the stream must be fully consumed by
        // storeJsonAsDocument before then.
        try (final CloseableHttpResponse response = getCloseableResponse(mediaText)) {
          final int statusCode = response.getStatusLine().getStatusCode();

          if (isNotSuccessCode(statusCode)) {
            LOG.error("Non 200 Status code ({}) downloading media link item from destination bucket", statusCode);
          }

          if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
            return ClientResponse.retryResponse();
          }

          if (isNotSuccessCode(statusCode)) {
            throw DocExtractionGenericException.buildCredentialError(null);
          }

          // store the content as a Document within talsatra and add it to the list to be returned
          final String name = getKeyValueAsString(item, NAME_KEY);
          final InputStream rawDocStream = response.getEntity().getContent();
          document = contentServiceAdapter.storeJsonAsDocument(name, rawDocStream);
        } catch (final IOException e) {
          // Let an IOException from attempting to read closeable response from the url go before re-attempting the API call.
          LOG.warn("IOException trying to to execute GET request to url (" + mediaText + ") - retrying", e);
          // This also covers non-protocol IOExceptions thrown by getCloseableResponse and any
          // thrown while the content is being stored.
          return ClientResponse.retryResponse();
        }
        documents.add(document);
      }
    }

    return ClientResponse.buildResponse(documents);
  }

  @Override
  public ClientResponse<JsonArray> listContents(final String prefixFilter) throws DocExtractionGenericException {
    // Always lists the configured destination bucket, whatever the prefix.
    final GoogleBucket destinationBucket = new GoogleBucket(configuration.getDestinationBucket(), GoogleBucket.BucketType.DESTINATION);

    // Encode the bucket name and filter in an HTTP-safe way
    final String encodedBucket = urlEncodeString(destinationBucket.getName());
    final String encodedPrefixFilter = urlEncodeString(prefixFilter);

    // List all objects under the prefix of interest
    final String listEndpoint = String.format(GOOGLE_LIST_BUCKET_OBJECTS_FORMAT, encodedBucket, encodedPrefixFilter);

    // The body is read without requireSuccess, so a failure body reaches the error check below
    // instead of throwing.
    final ClientResponse<String> entityResponse = readDownloadResponseContent(listEndpoint);

    if (entityResponse.isRetryableError()) {
      return ClientResponse.retryResponse();
    }

    //check for error first
    final String entity = entityResponse.getResultObject();
    // A body that is not a JSON object makes this line throw an unchecked Gson exception.
    final JsonObject listResponse = new JsonParser().parse(entity).getAsJsonObject();
    if (listResponse.get("error") != null) {
      final Gson gson = new Gson();
      final StatusAndError statusAndError = gson.fromJson(entity, StatusAndError.class);
      final StatusAndError.JsonError jsonError = statusAndError.getError();
      // This is a non-retry response with a null result and an InvalidBucketException as fallback,
      // which download detects and throws.
      return new ClientResponse<>(false, null,
          InvalidBucketException.buildBucketException(destinationBucket, jsonError.getMessage()));
    }

    // The response omits "items" when nothing matches the prefix, so an empty array is returned in
    // that case.
    return ClientResponse.buildResponse(listResponse.has(ITEMS_KEY) ? listResponse.get(ITEMS_KEY).getAsJsonArray() : new JsonArray());
  }

  /**
   * Fails with an exception when the element is not an object, and with a NullPointerException
   * when the key is missing.
   */
  private String getKeyValueAsString(final JsonElement blobItem, final String key) {
    final JsonObject itemAsJsonObject = blobItem.getAsJsonObject();
    final JsonPrimitive valuePrimitive = itemAsJsonObject.getAsJsonPrimitive(key);
    return valuePrimitive.getAsString();
  }

  /**
   * Uses the bucket passed in rather than the configured one. requireSuccess makes a non-retryable
   * failure throw a credential error, while a retryable one returns a retry response with a
   * credential error as fallback.
   */
  @Override
  public ClientResponse<Document> downloadIndividualFile(final String bucket, final String filePath)
      throws DocExtractionGenericException, TalsatraException {

    // Encode the bucket name and file in an HTTP-safe way
    final String encodedBucket = urlEncodeString(bucket);
    final String encodedFilename = urlEncodeString(filePath);
    final String fileEndpoint = String.format(GET_FILE_ENDPOINT_FORMAT, encodedBucket, encodedFilename);

    final ClientResponse<String> entityResponse = readDownloadResponseContent(fileEndpoint, true);

    if (entityResponse.isRetryableError()) {
      return ClientResponse.retryResponseWithException(DocExtractionGenericException.buildCredentialError(null));
    }

    // The stored document takes its name from the unencoded file path.
    final Document storedDocument = contentServiceAdapter.storeJsonAsDocument(filePath, entityResponse.getResultObject());
    return ClientResponse.buildResponse(storedDocument);
  }
}
