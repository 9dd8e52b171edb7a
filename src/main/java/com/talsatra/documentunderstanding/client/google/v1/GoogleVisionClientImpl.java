/*
 * Starts batch OCR jobs for stored PDFs through Google's Document AI batchProcess endpoint and
 * polls the long-running operation each job creates. startOcr builds an authenticated JSON POST
 * that lists one source-bucket object per document UUID and a single destination-bucket prefix. It
 * reads the Operation reply and returns only the trailing operation ID. pollOperation sends an
 * authenticated GET for that ID and maps the reply to ERROR, COMPLETE, IN_PROGRESS or a retry
 * response. Every request fetches a fresh token through the inherited setAuthHeader, using the
 * scopes returned by getScopes. The overloads without a processor ID always throw, so callers must
 * always supply one.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleApiVersion;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.GoogleVisionClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.exception.GoogleOperationException;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.Operation;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.Status;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.DocExtractionVendorException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleVisionClientImpl extends RestClient implements GoogleVisionClient {
  private static final Logger LOG = LoggerFactory.getLogger(GoogleVisionClientImpl.class);

  /**
   * RestClient.retrieveAccessToken requests exactly these scopes when it generates credentials for
   * each request.
   */
  private static final List<String> VISION_SCOPES =
    ImmutableList.of("https://www.googleapis.com/auth/cloud-platform", "https://www.googleapis.com/auth/cloud-vision");
  /**
   * Formats a Cloud Storage object URI from the configured source bucket and a document UUID, so
   * each UUID must match an object name in that bucket.
   */
  private static final String BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s";
  /**
   * The output location is the whole destination bucket: a bucket-level prefix ending in a slash,
   * not a single object.
   */
  private static final String OUTPUT_BUCKET_RESOURCE_URI_FORMAT = "gs://%s/";
  /**
   * Marker used to cut the bare operation ID out of the full operation resource name returned by
   * startOcr.
   */
  private static final String OPERATIONS = "operations/";
  private static final String APPLICATION_PDF = "application/pdf";

  /**
   * These duplicate the protected fields set by the super constructor and refer to the same
   * objects.
   */
  private final GoogleConfiguration configuration;
  private final InternalHttpClient httpClient;
  private final GoogleApiVersion apiVersion;

  public GoogleVisionClientImpl(GoogleConfiguration configuration, InternalHttpClient httpClient,
      ScopedCredentialsGenerator scopedCredentialsGenerator) {
    super(configuration, httpClient, scopedCredentialsGenerator);
    this.configuration = configuration;
    this.httpClient = httpClient;
    // Endpoints are always built for v1; no constructor argument selects another version.
    apiVersion = new V1ApiVersion();
  }

  @Override
  public ClientResponse<String> startOcr(String uuid) throws DocExtractionGenericException, DocExtractionVendorException {
    // Always throws, because a batchProcess endpoint cannot be formed without a processor ID.
    throw new UnsupportedOperationException("Can not perform without a processor specified");
  }

  @Override
  public ClientResponse<String> startOcr(Collection<String> uuids) throws DocExtractionGenericException, GoogleOperationException {
    throw new UnsupportedOperationException("Can not perform without a processor specified");
  }

  @Override
  public ClientResponse<String> startOcr(Collection<String> uuids, String processorId) throws DocExtractionGenericException, DocExtractionVendorException {
    try {
      var post = buildPost(uuids, processorId);

      try (CloseableHttpResponse response = httpClient.execute(post)) {
        final int statusCode = responseStatusCode(response);

        // A non-2xx status is only logged and counted here and does not stop the method. The body
        // is still parsed, because the error detail is expected in the Operation's error field
        // handled below.
        if (isNotSuccessCode(statusCode)) {
          LOG.error("Non 200 Status code ({}) starting OCR operation for Documents with UUIDs ({})", statusCode, uuids);
          ProductMetricsAggregatedDataCollector.recordData(
              "documentExtraction.execution.startDocExtraction.google.error.startJob.start." + statusCode);
        }

        Gson gson = new Gson();
        // Decodes the body with the charset declared in the response's Content-Type header, else as UTF-8.
        ContentType contentType = ContentType.get(response.getEntity());
        Charset contentTypeCharset = contentType != null && contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8;
        Reader reader = new InputStreamReader(response.getEntity().getContent(), contentTypeCharset);

        Operation operationResponse = gson.fromJson(reader, Operation.class);

        reader.close();

        // An error object means the job was not accepted. Retryable codes return a retry response
        // that carries the exception instead of throwing it; every other code is thrown.
        Status errorObject = operationResponse.getError();
        if (errorObject != null) {
          GoogleOperationException operationException = new GoogleOperationException(errorObject);
          if(GoogleRetryableStatusCodes.isRetryableStatusCode(errorObject.getCode())){
            return ClientResponse.retryResponseWithException(operationException);
          }
          throw operationException;
        }

        String operation = operationResponse.getName();

        // Keeps everything after "operations/", so the name
        // "projects/p/locations/l/operations/123" yields "123", which pollOperation later places
        // back into the poll endpoint.
        String operationId = operation.substring(operation.indexOf(OPERATIONS) + OPERATIONS.length());
        return ClientResponse.buildResponse(operationId);
      }
    } catch (DocExtractionVendorException e) {
      throw e;
    } catch (Exception e) {
      ProductMetricsAggregatedDataCollector.recordData(
          "documentExtraction.execution.startDocExtraction.google.error.startJob.start");
      LOG.error("failed to start document extraction for uuids (" + uuids + ")", e);
      throw DocExtractionGenericException.buildCredentialError(e);
    }
  }

  @Override
  public ClientResponse<OcrOperationStatus> pollOperation(String operationId) {
    JsonObject jsonObject;
    try {
      HttpGet get = this.buildGet(operationId);
      try (CloseableHttpResponse response = this.httpClient.execute(get)) {
        int statusCode = this.responseStatusCode(response);

        // A non-2xx status is only logged. Retryable codes return a retry just below. Any other
        // error status falls through to body parsing, where an "error" field or a non-JSON body
        // produces ERROR.
        if (this.isNotSuccessCode(statusCode)) {
          LOG.error("Non 200 Status code ({}) polling OCR status for Operation Id ({})", statusCode, operationId);
        }

        if(GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)){
          return ClientResponse.retryResponse();
        }

        String rawOperationStatus = EntityUtils.toString(response.getEntity());
        jsonObject = new JsonParser().parse(rawOperationStatus).getAsJsonObject();
      }
    } catch (IOException e) {
      LOG.warn("IOException polling operation status for Operation Id ({}) - retrying", operationId);
      return ClientResponse.retryResponse();
    } catch (DocExtractionGenericException | JsonSyntaxException e) { // JSON Syntax exception could be due to a non-json body
      LOG.error("Failure to poll operation status for Operation Id ({})", operationId, e);
      return ClientResponse.buildResponse(OcrOperationStatus.ERROR);
    }

    // An "error" member wins over "done". Only its "message" string is logged before ERROR is
    // returned.
    JsonElement errorElement = jsonObject.get("error");
    if (errorElement != null) {
      String message = errorElement.getAsJsonObject().get("message").getAsString();
      LOG.error("Google returned an error message while polling the status ({})", message);
      return ClientResponse.buildResponse(OcrOperationStatus.ERROR);
    } else {
      // A missing or false "done" means the job is still running. For example, {"done": true} with
      // no error gives COMPLETE, and {} gives IN_PROGRESS.
      JsonElement doneElement = jsonObject.get("done");
      return (doneElement != null && doneElement.getAsBoolean()) ? ClientResponse.buildResponse(OcrOperationStatus.COMPLETE) : ClientResponse.buildResponse(OcrOperationStatus.IN_PROGRESS);
    }
  }

  /**
   * Parses the poll endpoint into a URI first, so a malformed endpoint fails with
   * DocExtractionGenericException before any token is requested.
   */
  private HttpGet buildGet(String id) throws DocExtractionGenericException {
    String endpoint = this.apiVersion.getPollOperationStatusEndpoint(this.configuration, id);
    URI requestUri = this.buildRequestUrl(endpoint);
    HttpGet httpGet = new HttpGet(requestUri);
    this.setAuthHeader(httpGet);
    return httpGet;
  }

  /**
   * Wraps URISyntaxException so that callers only deal with the client's own exception type.
   */
  private URI buildRequestUrl(String url) throws DocExtractionGenericException {
    try {
      return new URI(url);
    } catch (URISyntaxException e) {
      LOG.error("Malformed URL provided. Received: {}", url);
      throw new DocExtractionGenericException(e);
    }
  }

  @Override
  protected List<String> getScopes() {
    return VISION_SCOPES;
  }

  /**
   * Builds the start request. The HttpPost(String) constructor parses the endpoint itself, and a
   * malformed endpoint surfaces as a runtime exception that startOcr turns into a credential
   * error.
   */
  private HttpPost buildPost(Collection<String> uuids, String processorId) throws DocExtractionGenericException {
    String endpoint = apiVersion.getStartOcrEndpoint(configuration, processorId);
    HttpPost httpPost = new HttpPost(endpoint);
    setAuthHeader(httpPost);
    httpPost.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());

    // UUIDs become source URIs in iteration order. The destination is shared by all documents in
    // the batch.
    List<String> sourceBucketUris = uuids.stream().map(uuid -> String.format(BUCKET_RESOURCE_URI_FORMAT, configuration.getSourceBucket(), uuid)).collect(Collectors.toList());
    String destBucketUri = String.format(OUTPUT_BUCKET_RESOURCE_URI_FORMAT, configuration.getDestinationBucket());

    // Every document is declared as a PDF regardless of its actual content.
    BatchProcessRequestBody batchProcessRequestBody = new BatchProcessRequestBody(sourceBucketUris, destBucketUri, APPLICATION_PDF);

    String entity = convertToJson(batchProcessRequestBody);

    try {
      httpPost.setEntity(new StringEntity(entity));
      return httpPost;
    } catch (UnsupportedEncodingException e) {
      LOG.error("Error building string entity for uuids ({})", uuids, e);
      throw new DocExtractionGenericException(e);
    }
  }

  /**
   * The field names of the passed object become the JSON keys of the request body. A new Gson
   * instance is created on every call.
   */
  private String convertToJson(Object o) {
    Gson gson = new Gson();
    return gson.toJson(o);
  }

  @Override
  public void close() {
    httpClient.close();
  }
}
