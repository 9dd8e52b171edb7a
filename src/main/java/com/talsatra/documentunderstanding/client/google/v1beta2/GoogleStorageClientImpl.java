/*
 * Moves documents to and from Google Cloud Storage through its JSON API over HTTP. It uploads a
 * document's bytes into the configured source bucket or a given bucket, lists the objects under
 * "<name>-results/" in the configured destination bucket, downloads each listed object into a
 * stored document, and fetches single files by bucket and path. Every request gets an auth header
 * from the inherited setAuthHeader before it runs. Retryable status codes and most IOExceptions
 * come back as retry ClientResponses. Other non-success codes become thrown exceptions or an
 * InvalidBucketException fallback. A listing whose total size is over the configured limit fails
 * with a TalsatraException before anything is downloaded.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2;

import static com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector.recordData;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleBucket;
import com.talsatra.documentunderstanding.client.google.GoogleRetryableStatusCodes;
import com.talsatra.documentunderstanding.client.google.GoogleStorageClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1beta2.exception.InvalidBucketException;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.StatusAndError;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.StatusAndError.JsonError;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.StatusAndError.JsonError.ErrorDetail;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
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

import org.apache.http.HttpHeaders;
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
     * Message of the TalsatraException thrown by validateTotalRawResultsSize when the listed
     * results are too large; it is public, so code outside this class can refer to it.
     */
    public static final String RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR = "Raw results exceed threshold limit. Failing job.";
    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    private final GoogleConfiguration configuration;
    private final InternalHttpClient httpClient;
    private final DocumentExtractionLimitsConfiguration extractionLimitsConfig;
    private static final Logger LOG = LoggerFactory.getLogger(GoogleStorageClientImpl.class);
    private static final List<String> STORAGE_SCOPES = ImmutableList.of(
            "https://www.googleapis.com/auth/cloud-platform"
    );
    /**
     * Package-private list URL. Because of delimiter=/, only objects directly under
     * "<prefix>-results/" come back as items. For prefix "abc", the object "abc-results/a.json" is
     * listed, while "abc-results/sub/b.json" is only reported as a sub-prefix.
     */
    static final String GOOGLE_LIST_BUCKET_OBJECTS_FORMAT = "https://www.googleapis.com/storage/v1/b/%s/o?delimiter=/&prefix=%s-results/";
    /**
     * uploadType=media sends the whole body as the object content in one request, and the object
     * name comes from the query parameter.
     */
    private static final String INSERT_ENDPOINT_FORMAT = "https://www.googleapis.com/upload/storage/v1/b/%s/o?uploadType=media&name=%s";
    private static final String GET_FILE_ENDPOINT_FORMAT = "https://storage.googleapis.com/storage/v1/b/%s/o/%s";
    private static final String ITEMS_KEY = "items";
    private static final String MEDIA_LINK_KEY = "mediaLink";
    private static final String NAME_KEY = "name";
    private static final String SIZE_KEY = "size";
    /**
     * Divisor that turns each listed object's byte "size" into kilobytes.
     */
    private static final double BYTES_IN_KILOBYTE = 1024.0D;
    /**
     * Matched against the "code" field inside the JSON error body, not against the HTTP status
     * line.
     */
    private static final List<Integer> INVALID_BUCKET_HTTP_CODES = Arrays.asList(HttpStatus.SC_BAD_REQUEST, HttpStatus.SC_FORBIDDEN, HttpStatus.SC_NOT_FOUND);

    public GoogleStorageClientImpl(DocumentUnderstandingContentServiceAdapter contentServiceAdapter, GoogleConfiguration configuration, InternalHttpClient httpClient, ScopedCredentialsGenerator scopedCredentialsGenerator, DocumentExtractionLimitsConfiguration extractionLimitsConfig) {
        super(configuration, httpClient, scopedCredentialsGenerator);
        this.contentServiceAdapter = contentServiceAdapter;
        this.configuration = configuration;
        this.httpClient = httpClient;
        this.extractionLimitsConfig = extractionLimitsConfig;
    }

    @Override
    public ClientResponse<Boolean> upload(Document document, String uuid) throws DocExtractionGenericException {
        // The source bucket name is read from configuration on every call, so a configuration
        // change applies to the next upload.
        GoogleBucket sourceBucket = new GoogleBucket(configuration.getSourceBucket(), GoogleBucket.BucketType.SOURCE);
        return uploadToBucket(document, uuid, sourceBucket);
    }

    @Override
    protected List<String> getScopes() {
        return STORAGE_SCOPES;
    }

    @Override
    public ClientResponse<Boolean> uploadToBucket(Document document, String uuid, GoogleBucket bucket)
        throws DocExtractionGenericException {
        // The bucket and uuid go through the inherited urlEncodeString before they are placed in
        // the URL.
        String encodedBucket = urlEncodeString(bucket.getName());
        String encodedUuid = urlEncodeString(uuid);
        String insertEndpoint = String.format(INSERT_ENDPOINT_FORMAT, encodedBucket, encodedUuid);
        HttpPost postRequest = new HttpPost(insertEndpoint);
        BasicHttpEntity entity = new BasicHttpEntity();
        try {
            setAuthHeader(postRequest);
            // The entity streams the document's input stream with no declared length, and the
            // stream is only read while execute sends the request.
            entity.setContent(document.getInputStream());
            postRequest.setEntity(entity);
            postRequest.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_OCTET_STREAM.getMimeType());
            try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
                int statusCode = responseStatusCode(response);
                if (isNotSuccessCode(statusCode)) {
                    recordData("documentExtraction.execution.startDocExtraction.google.error.startJob.upload." + statusCode);
                    LOG.error("Non 200 Status code ({}) for uuid ({}) when uploading to bucket {}", statusCode, uuid, bucket.getName());

                    // Retryable codes return before the body is parsed; the caller gets a retry
                    // response whose fallback is a credential error.
                    if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
                        return ClientResponse.retryResponseWithException(DocExtractionGenericException.buildCredentialError(null));
                    }

                    // A non-retryable failure body is parsed as a StatusAndError JSON document,
                    // and its inner error decides which exception is thrown.
                    Gson gson = new Gson();
                    InputStream source = response.getEntity().getContent();
                    Reader reader = new InputStreamReader(source, Charsets.UTF_8);
                    StatusAndError statusAndError = gson.fromJson(reader, StatusAndError.class);
                    JsonError jsonError = statusAndError.getError();

                    if (INVALID_BUCKET_HTTP_CODES.contains(jsonError.getCode())) {
                        // Only the first error detail's message goes into the bucket exception.
                        ErrorDetail firstErrorDetail = jsonError.getErrors().get(0);

                        throw InvalidBucketException.buildBucketException(bucket, firstErrorDetail.getMessage());
                    }

                    throw DocExtractionGenericException.buildCredentialError(null);
                }
            }
            // Reached only for a success status; the response has already been closed by the
            // try-with-resources.
            return ClientResponse.buildResponse(Boolean.TRUE);
        } catch (DocExtractionGenericException e) {
            throw e;
        } catch (Exception e) {
            recordData("documentExtraction.execution.startDocExtraction.google.error.startJob.upload");
            LOG.error("Unable to create upload request for uuid (" + uuid + ") to bucket (" + bucket + ")", e);
            throw new DocExtractionGenericException(e);
        }
    }

    /**
     * With requireSuccess false, a non-success status that is not retryable still returns its body
     * as a normal result.
     */
    private ClientResponse<String> readDownloadResponseContent(String url) throws DocExtractionGenericException {
        return readDownloadResponseContent(url, false);
    }

    /**
     * The checks run in order: log any non-success code, return retry for retryable codes, and
     * only then throw if success was required. ClientProtocolException must be caught before
     * IOException, its superclass. Protocol errors are fatal, while other I/O errors lead to a
     * retry.
     */
    private ClientResponse<String> readDownloadResponseContent(String url, boolean requireSuccess) throws DocExtractionGenericException {
        HttpGet downloadRequest = new HttpGet(url);
        setAuthHeader(downloadRequest);
        try (CloseableHttpResponse response = httpClient.execute(downloadRequest)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (isNotSuccessCode(statusCode)) {
                LOG.error("Non 200 Status code ({}) downloading file from destination bucket", statusCode);
            }
            if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
                return ClientResponse.retryResponse();
            }
            // When success is not required, an error body is handed back as the result, so
            // listContents can find its "error" field.
            if (requireSuccess && isNotSuccessCode(statusCode)) {
                throw DocExtractionGenericException.buildCredentialError(null);
            }
            // The whole body is read into a String while the response is still open.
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
     * Returns the open response without closing it, so the caller must close it, as download does
     * with try-with-resources. Only ClientProtocolException is wrapped here; other IOExceptions
     * reach the caller.
     */
    private CloseableHttpResponse getCloseableResponse(String url) throws DocExtractionGenericException, IOException {
        HttpGet downloadRequest = new HttpGet(url);
        setAuthHeader(downloadRequest);
        try {
            return httpClient.execute(downloadRequest);
        } catch (ClientProtocolException e) {
            LOG.error("Unable to execute GET request to url (" + url + ")", e);
            throw new DocExtractionGenericException(e);
        }
    }

    /**
     * The operationId is not used; only the filename prefix selects which result objects are
     * downloaded.
     */
    @Override
    public ClientResponse<List<Document>> download(String operationId, String externalFilename) throws TalsatraException, DocExtractionGenericException {
        return download(externalFilename);
    }

    private ClientResponse<List<Document>> download(String externalFilename) throws DocExtractionGenericException, TalsatraException {
        ClientResponse<JsonArray> listBucketContentsResponse = listContents(externalFilename);
        if (listBucketContentsResponse.isRetryableError()) {
            return ClientResponse.retryResponse();
        }

        JsonArray items = listBucketContentsResponse.getResultObject();
        // A null result with no retry flag comes only from listContents' error branch, so its
        // InvalidBucketException fallback is thrown.
        if (items == null) {
            throw listBucketContentsResponse.getFallbackException();
        }
        List<Document> documents = new ArrayList<>();
        // The size check runs before any download, so an over-limit job stores no documents at
        // all.
        validateTotalRawResultsSize(items);
        for (JsonElement item : items) {
            String mediaText = getKeyValueAsString(item, MEDIA_LINK_KEY);
            Document document;
            // Each object is fetched from its mediaLink URL. A single retryable status or
            // IOException returns a retry for the whole call, and documents collected so far in
            // this loop are not returned.
            try (CloseableHttpResponse response = getCloseableResponse(mediaText)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (isNotSuccessCode(statusCode)) {
                    LOG.error("Non 200 Status code ({}) downloading media link item from destination bucket", statusCode);
                }
                if (GoogleRetryableStatusCodes.isRetryableStatusCode(statusCode)) {
                    return ClientResponse.retryResponse();
                }
                // Any non-success code that is not retryable fails the download with a credential
                // error.
                if (isNotSuccessCode(statusCode)) {
                    throw DocExtractionGenericException.buildCredentialError(null);
                }
                String name = getKeyValueAsString(item, NAME_KEY);
                InputStream rawDocStream = response.getEntity().getContent();
                // The stored document is named after the object's full "name", which includes the
                // "-results/" prefix.
                document = contentServiceAdapter.storeJsonAsDocument(name, rawDocStream);
            } catch (IOException e) {
                LOG.warn("IOException trying to to execute GET request to url (" + mediaText + ") - retrying", e);
                return ClientResponse.retryResponse();
            }
            documents.add(document);
        }
        return ClientResponse.buildResponse(documents);
    }

    @Override
    public ClientResponse<JsonArray> listContents(String prefixFilter) throws DocExtractionGenericException {
        GoogleBucket destinationBucket = new GoogleBucket(configuration.getDestinationBucket(), GoogleBucket.BucketType.DESTINATION);
        String encodedBucket = urlEncodeString(destinationBucket.getName());
        String encodedFilename = urlEncodeString(prefixFilter);
        String listEndpoint = String.format(GOOGLE_LIST_BUCKET_OBJECTS_FORMAT, encodedBucket, encodedFilename);
        ClientResponse<String> entityResponse = readDownloadResponseContent(listEndpoint);
        if (entityResponse.isRetryableError()) {
            return ClientResponse.retryResponse();
        }
        String entity = entityResponse.getResultObject();
        // The body is parsed as JSON whatever the status was, because readDownloadResponseContent
        // also returns error bodies here.
        JsonElement jsonElement = new JsonParser().parse(entity);
        JsonObject listResponse = jsonElement.getAsJsonObject();

        // An error body gives a non-retryable response with a null result and an
        // InvalidBucketException for the destination bucket as fallback, using the top-level error
        // message.
        if (listResponse.get("error") != null) {
            Gson gson = new Gson();

            StatusAndError statusAndError = gson.fromJson(entity, StatusAndError.class);
            JsonError jsonError = statusAndError.getError();
            return new ClientResponse<>(false, null, InvalidBucketException.buildBucketException(destinationBucket, jsonError.getMessage()));
        }

        // An empty listing has no "items" key, so an empty array is returned. download then passes
        // a total of 0 KB to the size check and returns an empty list.
        return ClientResponse.buildResponse(listResponse.has(ITEMS_KEY) ? listResponse.get(ITEMS_KEY).getAsJsonArray() : new JsonArray());
    }

    @Override
    public ClientResponse<Document> downloadIndividualFile(String bucket, String filePath) throws DocExtractionGenericException, TalsatraException {
        String encodedBucket = urlEncodeString(bucket);
        String encodedFilename = urlEncodeString(filePath);
        String fileEndpoint = String.format(GET_FILE_ENDPOINT_FORMAT, encodedBucket, encodedFilename);
        ClientResponse<String> entityResponse = readDownloadResponseContent(fileEndpoint, true);
        if (entityResponse.isRetryableError()) {
            return ClientResponse.retryResponseWithException(DocExtractionGenericException.buildCredentialError(null));
        }
        Document storedDocument = contentServiceAdapter.storeJsonAsDocument(filePath, entityResponse.getResultObject());
        return ClientResponse.buildResponse(storedDocument);
    }

    /**
     * Sums the sizes in KB and compares the total with the configured maximum using a strict
     * greater-than, so a total equal to the limit passes. Example: sizes "2048" and "1024" give
     * 2.0 and 1.0 KB, a total of 3.0. With a limit of 2.5 the metrics are recorded and the
     * exception follows.
     */
    private void validateTotalRawResultsSize(JsonArray jsonArray) throws TalsatraException {
        List<Double> fileSizesOfRawResultsKB = new ArrayList<>();
        Double totalRawResultSizeKB = 0.0;
        double maxAllowedRawResultFileSizeKb = extractionLimitsConfig.getMaxAllowedRawResultFileSizeKB();
        for (JsonElement element : jsonArray) {
            double fileKb = getKeyValueAsDouble(element, SIZE_KEY) / BYTES_IN_KILOBYTE;
            fileSizesOfRawResultsKB.add(fileKb);
            totalRawResultSizeKB += fileKb;
        }
        boolean shouldThrow = totalRawResultSizeKB > maxAllowedRawResultFileSizeKb;

        // Metrics are recorded in both outcomes and before the throw. longValue truncates the
        // total, so 2.9 KB is recorded as 2.
        logRawResultMetrics(fileSizesOfRawResultsKB, totalRawResultSizeKB.longValue(), shouldThrow);

        if (shouldThrow) {
            throw new TalsatraException(RAW_RESULTS_EXCEED_THRESHOLD_LIMIT_FAILING_JOB_ERROR);
        }
    }

    /**
     * Records the file count and total under an error or success key that matches the outcome, and
     * records them again under the generic key after the branch.
     */
    private void logRawResultMetrics(List<Double> fileSizesOfRawResultsKB, long totalRawResultSizeKB, boolean shouldThrow) {
        long countOfRawResults = fileSizesOfRawResultsKB.size();
        if (shouldThrow) {
            recordData("documentExtraction.execution.startDocExtraction.result.raw.error.fileCountPerJob", countOfRawResults);
            recordData("documentExtraction.execution.startDocExtraction.result.raw.error.totalSizeKBPerJob", totalRawResultSizeKB);
            logResultsWithKey(fileSizesOfRawResultsKB, "documentExtraction.execution.startDocExtraction.result.raw.error.sizeKB");
        } else {
            recordData("documentExtraction.execution.startDocExtraction.result.raw.success.fileCountPerJob", countOfRawResults);
            recordData("documentExtraction.execution.startDocExtraction.result.raw.success.totalSizeKBPerJob", totalRawResultSizeKB);
            logResultsWithKey(fileSizesOfRawResultsKB, "documentExtraction.execution.startDocExtraction.result.raw.success.sizeKB");
        }
        // Also record these two metrics under the generic key
        recordData("documentExtraction.execution.startDocExtraction.result.raw.fileCountPerJob", countOfRawResults);
        recordData("documentExtraction.execution.startDocExtraction.result.raw.totalSizeKBPerJob", totalRawResultSizeKB);
    }

    /**
     * Each file's size is truncated to whole KB and recorded twice: once under the generic
     * per-file key and once under the outcome-specific key.
     */
    private void logResultsWithKey(List<Double> fileSizesOfRawResultsKB, String key) {
        for (Double entry : fileSizesOfRawResultsKB) {
            long individualRawResultSize = entry.longValue();
            recordData("documentExtraction.execution.startDocExtraction.result.raw.sizeKB", individualRawResultSize);
            recordData(key, individualRawResultSize);
        }
    }

    /**
     * Reads a top-level primitive field of one listed object, such as "size", as a double; GCS
     * sends "size" as a JSON string, and getAsDouble parses it.
     */
    private double getKeyValueAsDouble(JsonElement blobItem, String key) {
        JsonObject itemAsJsonObject = blobItem.getAsJsonObject();
        JsonPrimitive valuePrimitive = itemAsJsonObject.getAsJsonPrimitive(key);
        return valuePrimitive.getAsDouble();
    }

    /**
     * Reads a top-level primitive field of one listed object, such as "mediaLink" or "name", as a
     * String.
     */
    private String getKeyValueAsString(JsonElement blobItem, String key) {
        JsonObject itemAsJsonObject = blobItem.getAsJsonObject();
        JsonPrimitive valuePrimitive = itemAsJsonObject.getAsJsonPrimitive(key);
        return valuePrimitive.getAsString();
    }
}
