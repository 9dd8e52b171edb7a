/*
 * Starts Document AI batch OCR jobs for PDFs stored in a cloud storage bucket and polls their
 * status over authenticated REST calls. startOcr builds a POST, through buildPost, that maps each
 * uuid to a source URI and a results-folder URI, sends it, and returns the operation id taken from
 * the returned operation name, a retry response, or an exception. pollOperation sends a GET for
 * that id and maps the JSON reply to ERROR, COMPLETE or IN_PROGRESS, or to a retry. Both requests
 * get a freshly fetched bearer token from the base class, and endpoints come from the v1beta2 API
 * version object.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.GoogleVisionClient;
import com.talsatra.documentunderstanding.client.google.RequestList;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1beta2.exception.GoogleOperationException;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Operation;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Status;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleVisionClientImpl extends RestClient implements GoogleVisionClient {
    private static final Logger LOG = LoggerFactory.getLogger(GoogleVisionClientImpl.class);
    /**
     * OAuth scopes handed to the base class through getScopes whenever a token is fetched for a
     * request.
     */
    private static final List<String> VISION_SCOPES = ImmutableList.of(
            "https://www.googleapis.com/auth/cloud-platform",
            "https://www.googleapis.com/auth/cloud-vision"
    );

    private static final String BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s";
    private static final String OUTPUT_BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s-results/";
    private static final String OPERATIONS = "operations/";
    private static final String APPLICATION_PDF = "application/pdf";
    
    /**
     * Held here as well because the base class keeps its own copies private.
     */
    private final GoogleConfiguration configuration;
    private final InternalHttpClient httpClient;

    /**
     * Builds the start and poll URLs from the configuration.
     */
    private final V1Beta2ApiVersion apiVersion = new V1Beta2ApiVersion();

    public GoogleVisionClientImpl(GoogleConfiguration configuration, InternalHttpClient httpClient, ScopedCredentialsGenerator scopedCredentialsGenerator) {
        super(configuration, httpClient, scopedCredentialsGenerator);
        this.configuration = configuration;
        this.httpClient = httpClient;
    }

    @Override
    public ClientResponse<String> startOcr(final String uuid) throws DocExtractionGenericException, DocExtractionVendorException {
        // Wraps the single uuid in a one-element list so both overloads share one request path.
        return startOcr(ImmutableList.of(uuid));
    }

    @Override
    public ClientResponse<String> startOcr(final Collection<String> uuids) throws DocExtractionGenericException, GoogleOperationException {
        final Operation operationResponse;
        try {
            final HttpRequestBase post = buildPost(uuids);
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                final int statusCode = responseStatusCode(response);
                // A failing status is only logged and counted here; the body is still parsed, and
                // its error object decides whether to retry or throw.
                if (isNotSuccessCode(statusCode)) {
                    LOG.error("Non 200 Status code ({}) starting OCR operation for Documents with UUIDs ({})", statusCode, uuids);
                    ProductMetricsAggregatedDataCollector.recordData(
                            "documentExtraction.execution.startDocExtraction.google.error.startJob.start." + statusCode);
                }

                final Gson gson = new Gson();
                final InputStream source = response.getEntity().getContent();
                final Reader reader = new InputStreamReader(source);
                operationResponse = gson.fromJson(reader, Operation.class);
                reader.close();
            }

            // An error in the body is classed by its code: retryable codes return a retry response
            // carrying the exception, others throw it.
            final Status errorObject = operationResponse.getError();
            if (errorObject != null) {
                final GoogleOperationException operationException = new GoogleOperationException(errorObject);
                if (GoogleRetryableStatusCodes.isRetryableStatusCode(errorObject.getCode())) {
                    return ClientResponse.retryResponseWithException(operationException);
                } else {
                    throw operationException;
                }
            }

            final String operation = operationResponse.getName();
            // Keeps only the part after "operations/", for example
            // "projects/p/locations/us/operations/123" yields "123", which is the id pollOperation
            // later expects.
            final String operationId = operation.substring(operation.indexOf(OPERATIONS) + OPERATIONS.length());
            return ClientResponse.buildResponse(operationId);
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
    public ClientResponse<String> startOcr(final Collection<String> uuids, final String processorId)
            throws DocExtractionGenericException, DocExtractionVendorException {
        // The processor id is ignored; this API version starts the same batch request either way.
        return startOcr(uuids);
    }

    @Override
    public ClientResponse<OcrOperationStatus> pollOperation(final String operationId) {
        final JsonObject jsonObject;
        try {
            final HttpGet httpGet = buildGet(operationId);
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                final int statusCode = responseStatusCode(response);
                if (isNotSuccessCode(statusCode)) {
                    LOG.error("Non 200 Status code ({}) polling OCR status for Operation Id ({})", statusCode, operationId);
                }
                // Retryable status codes return before the body is read, so a retry never depends
                // on a parseable reply.
                if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
                    return ClientResponse.retryResponse();
                }
                final String rawOperationStatus = EntityUtils.toString(response.getEntity());
                jsonObject = new JsonParser().parse(rawOperationStatus).getAsJsonObject();
            }
        } catch (IOException e) {
            // Network I/O failures are treated as temporary and retried rather than failing the
            // job.
            LOG.warn("IOException polling operation status for Operation Id ({}) - retrying", operationId);
            return ClientResponse.retryResponse();
        } catch (DocExtractionGenericException | JsonSyntaxException e) {
            LOG.error("Failure to poll operation status for Operation Id ({})", operationId, e);
            return ClientResponse.buildResponse(OcrOperationStatus.ERROR);
        }

        // An error object wins over the done flag, so a finished operation that failed reports
        // ERROR.
        final JsonElement errorElement = jsonObject.get("error");
        if (errorElement != null) {
            final String message = errorElement.getAsJsonObject().get("message").getAsString();
            LOG.error("Google returned an error message while polling the status ({})", message);
            return ClientResponse.buildResponse(OcrOperationStatus.ERROR);
        }

        final JsonElement doneElement = jsonObject.get("done");
        // Only an explicit done set to true means COMPLETE; for example {"done":true} gives
        // COMPLETE while {} or {"done":false} gives IN_PROGRESS.
        if (doneElement != null && doneElement.getAsBoolean()) {
            return ClientResponse.buildResponse(OcrOperationStatus.COMPLETE);
        }

        return ClientResponse.buildResponse(OcrOperationStatus.IN_PROGRESS);
    }

    private HttpGet buildGet(String id) throws DocExtractionGenericException {
        final String endpoint = apiVersion.getPollOperationStatusEndpoint(configuration, id);
        final HttpGet httpGet = new HttpGet(endpoint);
        // Fetches a new token for every poll, because setAuthHeader refreshes credentials on each
        // call.
        setAuthHeader(httpGet);
        return httpGet;
    }

    @Override
    protected List<String> getScopes() {
        return VISION_SCOPES;
    }

    private HttpPost buildPost(Collection<String> uuids) throws DocExtractionGenericException {
        final String endpoint = apiVersion.getStartOcrEndpoint(configuration);
        final HttpPost httpPost = new HttpPost(endpoint);
        // Token retrieval runs before the body is built, so a credential failure stops the request
        // early as a DocExtractionGenericException.
        setAuthHeader(httpPost);
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

        final List<String> sourceBucketUris = uuids.stream()
                .map(uuid -> String.format(BUCKET_RESOURCE_URI_FORMAT, configuration.getSourceBucket(), uuid))
                .collect(Collectors.toList());
        final List<String> destBucketUris = uuids.stream()
                .map(uuid -> String.format(OUTPUT_BUCKET_RESOURCE_URI_FORMAT, configuration.getDestinationBucket(), uuid))
                .collect(Collectors.toList());

        // The MIME type is fixed to PDF for every document in the batch.
        final RequestList request = new RequestList(APPLICATION_PDF, sourceBucketUris, destBucketUris);

        final String entity = convertToJson(request);
        try {
            httpPost.setEntity(new StringEntity(entity));
        } catch (UnsupportedEncodingException e) {
            LOG.error("Error building string entity for uuids ({})", uuids, e);
            throw new DocExtractionGenericException(e);
        }

        return httpPost;
    }

    private String convertToJson(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }

    @Override
    public void close() {
        // Closes the HTTP client passed in at construction, which is the same client the base
        // class holds.
        httpClient.close();
    }
}
