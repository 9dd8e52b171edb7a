/*
 * Starts Document AI v1beta3 batch jobs on documents in the source bucket through a processor's
 * batchProcess endpoint, and polls the long-running operation each job creates. Results go to the
 * whole destination bucket, where Document AI writes them under the operation id. The overloads
 * without a processor ID throw, because v1beta3 can only process through a processor.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.GoogleVisionClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1beta3.exception.GoogleOperationException;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Operation;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Status;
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

/**
 * Inherits token retrieval, the Bearer header, status-code checks and URL encoding from
 * RestClient, and supplies only the scopes and the two request shapes.
 */
public class GoogleVisionClientImpl extends RestClient implements GoogleVisionClient {
  private static final Logger LOG = LoggerFactory.getLogger(GoogleVisionClientImpl.class);

  /**
   * Returned by getScopes, so every credential refresh for this client asks for exactly these two
   * scopes.
   */
  private static final List<String> VISION_SCOPES =
      ImmutableList.of("https://www.googleapis.com/auth/cloud-platform", "https://www.googleapis.com/auth/cloud-vision");
  private static final String START_OCR_ENDPOINT_FORMAT =
      "https://%s-documentai.googleapis.com/v1beta3/projects/%s/locations/%s/processors/%s:batchProcess";
  private static final String POLL_OPERATION_ENDPOINT_FORMAT =
      "https://%s-documentai.googleapis.com/v1beta3/projects/%s/locations/%s/operations/%s";
  /**
   * Bucket, then object name: each UUID is used directly as the object name in the source bucket.
   */
  private static final String BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s";
  /**
   * The trailing slash points the output at the bucket root rather than a single object.
   */
  private static final String OUTPUT_BUCKET_RESOURCE_URI_FORMAT = "gs://%s/";
  /**
   * Marker used to cut the bare operation id out of the full operation name.
   */
  private static final String OPERATIONS = "operations/";
  /**
   * Every input document in a batch is declared as a PDF, whatever its actual content.
   */
  private static final String APPLICATION_PDF = "application/pdf";

  public GoogleVisionClientImpl(GoogleConfiguration configuration, InternalHttpClient httpClient,
      ScopedCredentialsGenerator scopedCredentialsGenerator) {
    super(configuration, httpClient, scopedCredentialsGenerator);
  }

  /**
   * Throws an unchecked exception rather than one of the declared ones, so callers must use the
   * overload that takes a processor ID.
   */
  @Override
  public ClientResponse<String> startOcr(String uuid) throws DocExtractionGenericException, DocExtractionVendorException {
    throw new UnsupportedOperationException("Can not perform without a processor specified");
  }

  @Override
  public ClientResponse<String> startOcr(Collection<String> uuids) throws DocExtractionGenericException, DocExtractionVendorException {
    throw new UnsupportedOperationException("Can not perform without a processor specified");
  }

  /**
   * Builds an authenticated POST, sends it, parses the body as an Operation and returns the bare
   * operation id. An error in the body becomes either a retry response or a thrown exception.
   */
  @Override
  public ClientResponse<String> startOcr(Collection<String> uuids, String processorId)
      throws DocExtractionGenericException, DocExtractionVendorException {
    try {
      HttpPost post = buildPost(uuids, processorId);
      try (CloseableHttpResponse response = httpClient.execute(post)) {
        // A non-2xx status is only logged and counted, with the code as the metric suffix; the
        // method continues so that the error object in the body decides the outcome.
        int statusCode = responseStatusCode(response);
        // The error detail of a failed start is read from the Operation's error below
        if (isNotSuccessCode(statusCode)) {
          LOG.error("Non 200 Status code ({}) starting OCR operation for Documents with UUIDs ({})", statusCode, uuids);
          ProductMetricsAggregatedDataCollector.recordData(
              "documentExtraction.execution.startDocExtraction.google.error.startJob.start." + statusCode);
        }

        String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        // An empty body parses to null, and the NullPointerException on the next line then lands
        // in the broad catch below.
        Operation operationResponse = new Gson().fromJson(body, Operation.class);

        Status errorObject = operationResponse.getError();
        if (errorObject != null) {
          GoogleOperationException operationException = new GoogleOperationException(errorObject);
          // Retryable codes return a retry response that carries the exception instead of
          // throwing, so the caller can schedule another attempt.
          if (GoogleRetryableStatusCodes.isRetryableStatusCode(errorObject.getCode())) {
            return ClientResponse.retryResponseWithException(operationException);
          }
          throw operationException;
        }

        // "projects/p/locations/l/operations/123" -> "123"
        String operation = operationResponse.getName();
        // Relies on the name containing "operations/"; the result is the id that pollOperation
        // later expects.
        return ClientResponse.buildResponse(operation.substring(operation.indexOf(OPERATIONS) + OPERATIONS.length()));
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

  /**
   * Maps one GET of the operation to a status. Retryable HTTP codes and I/O failures give a retry
   * response. Unreadable bodies, request-building failures and any "error" key give ERROR. A true
   * "done" gives COMPLETE, and anything else gives IN_PROGRESS.
   */
  @Override
  public ClientResponse<OcrOperationStatus> pollOperation(String operationId) {
    JsonObject jsonObject;
    try {
      HttpGet get = buildGet(operationId);
      try (CloseableHttpResponse response = httpClient.execute(get)) {
        int statusCode = responseStatusCode(response);
        // Logging comes first. Non-success codes that are not retryable fall through, so their
        // body is parsed and normally reaches the "error" branch.
        if (isNotSuccessCode(statusCode)) {
          LOG.error("Non 200 Status code ({}) polling OCR status for Operation Id ({})", statusCode, operationId);
        }
        if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
          return ClientResponse.retryResponse();
        }
        // No charset is passed, so HttpClient decodes with the entity's declared charset, or
        // ISO-8859-1 when none is declared.
        jsonObject = JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject();
      }
    } catch (IOException e) {
      LOG.warn("IOException polling operation status for Operation Id ({}) - retrying", operationId);
      return ClientResponse.retryResponse();
    } catch (DocExtractionGenericException | JsonSyntaxException | IllegalStateException e) { // a non-JSON body
      LOG.error("Failure to poll operation status for Operation Id ({})", operationId, e);
      return ClientResponse.buildResponse(OcrOperationStatus.ERROR);
    }

    // Checked before "done", so an operation that finished with an error reports ERROR, not
    // COMPLETE.
    JsonElement errorElement = jsonObject.get("error");
    if (errorElement != null) {
      LOG.error("Google returned an error message while polling the status ({})", errorElement);
      return ClientResponse.buildResponse(OcrOperationStatus.ERROR);
    }
    // A missing "done" key counts the same as false, which keeps a freshly started operation
    // IN_PROGRESS.
    JsonElement doneElement = jsonObject.get("done");
    return (doneElement != null && doneElement.getAsBoolean())
        ? ClientResponse.buildResponse(OcrOperationStatus.COMPLETE)
        : ClientResponse.buildResponse(OcrOperationStatus.IN_PROGRESS);
  }

  @Override
  protected List<String> getScopes() {
    return VISION_SCOPES;
  }

  /**
   * The operation id is URL-encoded, so a full name with slashes would become %2F and not match
   * the path; pass the bare id returned by startOcr.
   */
  private HttpGet buildGet(String operationId) throws DocExtractionGenericException {
    String computeRegion = urlEncodeString(configuration.getComputeRegion());
    String endpoint = String.format(POLL_OPERATION_ENDPOINT_FORMAT,
        computeRegion, urlEncodeString(configuration.getProjectId()), computeRegion, urlEncodeString(operationId));
    HttpGet httpGet = new HttpGet(endpoint);
    setAuthHeader(httpGet);
    return httpGet;
  }

  private HttpPost buildPost(Collection<String> uuids, String processorId) throws DocExtractionGenericException {
    String computeRegion = urlEncodeString(configuration.getComputeRegion());
    String endpoint = String.format(START_OCR_ENDPOINT_FORMAT,
        computeRegion, urlEncodeString(configuration.getProjectId()), computeRegion, urlEncodeString(processorId));
    HttpPost httpPost = new HttpPost(endpoint);
    setAuthHeader(httpPost);
    httpPost.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());

    List<String> sourceBucketUris = uuids.stream()
        .map(uuid -> String.format(BUCKET_RESOURCE_URI_FORMAT, configuration.getSourceBucket(), uuid))
        .collect(Collectors.toList());
    String destBucketUri = String.format(OUTPUT_BUCKET_RESOURCE_URI_FORMAT, configuration.getDestinationBucket());
    BatchProcessRequestBody body = new BatchProcessRequestBody(APPLICATION_PDF, sourceBucketUris, destBucketUri);

    httpPost.setEntity(new StringEntity(new Gson().toJson(body), ContentType.APPLICATION_JSON));
    return httpPost;
  }
}
