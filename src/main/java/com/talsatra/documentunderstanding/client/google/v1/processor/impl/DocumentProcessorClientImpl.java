/*
 * Calls the Document AI REST API for one project and region to list and create processors. Listing
 * walks the pages through nextPageToken and keeps only enabled form-parser processors. Creation
 * posts a JSON body of type and display name and returns the new ID. Both paths go through
 * executeRequest, which parses a 200 response with Gson. Any other status with a JSON body becomes
 * a ClientException carrying the parsed error map; otherwise it becomes an HttpResponseException,
 * which callers record as a failure metric and rethrow as DocExtractionGenericException.
 */
package com.talsatra.documentunderstanding.client.google.v1.processor.impl;

import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.ProcessorType;
import com.talsatra.documentunderstanding.client.google.v1.RestClient;
import com.talsatra.documentunderstanding.client.google.v1.processor.DocumentProcessorClient;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.Processor;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentProcessorClientImpl extends RestClient implements DocumentProcessorClient {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentProcessorClientImpl.class);
    public static final String PROCESSOR_ENDPOINT_FORMAT = "https://%s-documentai.googleapis.com/v1/projects/%s/locations/%s/processors";
    /**
     * Error bodies are parsed into this generic string-keyed map rather than a typed class.
     */
    public static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    /**
     * This size is sent on every list call. A project with 250 processors therefore needs three
     * requests.
     */
    private static final int PAGE_SIZE = 100;

    public DocumentProcessorClientImpl(final ScopedCredentialsGenerator scopedCredentialsGenerator,
                                       final GoogleConfiguration configuration,
                                       final InternalHttpClient httpClient) {
        super(configuration, httpClient, scopedCredentialsGenerator);
    }

    @Override
    public String createProcessor(final ProcessorType type, final String displayName) throws DocExtractionGenericException, ClientException, IOException {
        final HttpPost httpPost = makeCreateProcessorPostRequest(type, displayName);
        final Processor processor = executeCreateProcessorPostRequest(httpPost);
        // The success metric is recorded only after the POST returned 200 and was parsed.
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.client.create.success");
        return processor.getId();
    }

    @Override
    public List<Processor> listEnabledFormProcessors() throws ClientException, DocExtractionGenericException, IOException {
        // A null token sends no pageToken parameter, which requests the first page.
        return listEnabledFormProcessorsRecursive(null);
    }

    @Override
    protected List<String> getScopes() {
        return Arrays.asList("https://www.googleapis.com/auth/cloud-platform");
    }

    /**
     * Each call fetches one page, filters it, and recurses while a further token exists. Results
     * keep page order, and recursion depth grows by one per page.
     */
    private List<Processor> listEnabledFormProcessorsRecursive(final String nextPageToken) throws DocExtractionGenericException, ClientException, IOException {
        final List<Processor> processors = new ArrayList<>();
        final HttpGet httpGet = makeListProcessorsGetRequest(nextPageToken);
        final ListProcessorsResponse listProcessorsResponse = executeListProcessorsGetRequest(httpGet);
        processors.addAll(getFilteredProcessors(listProcessorsResponse));
        // Paging stops on either a null or an empty token.
        if (listProcessorsResponse.getNextPageToken() != null && !listProcessorsResponse.getNextPageToken().isEmpty()) {
            processors.addAll(listEnabledFormProcessorsRecursive(listProcessorsResponse.getNextPageToken()));
        }
        return processors;
    }

    private HttpPost makeCreateProcessorPostRequest(final ProcessorType type, final String displayName) throws DocExtractionGenericException, UnsupportedEncodingException {
        final String processorEndpoint = getProcessorEndpoint();
        final HttpPost httpPost = new HttpPost(processorEndpoint);
        setAuthHeader(httpPost);
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        final String entity = makeCreateProcessorBody(type, displayName);
        // The body is encoded as UTF-8, which matches the JSON content type set above.
        httpPost.setEntity(new StringEntity(entity, StandardCharsets.UTF_8));
        return httpPost;
    }

    private HttpGet makeListProcessorsGetRequest(final String nextPageToken) throws DocExtractionGenericException {
        final String processorEndpoint = getProcessorEndpoint();
        final URI uri;
        try {
            // pageSize is always sent; pageToken is added only for later pages.
            final URIBuilder uriBuilder =
                    new URIBuilder(processorEndpoint).addParameter("pageSize", String.valueOf(PAGE_SIZE));
            if (null != nextPageToken) {
                uriBuilder.addParameter("pageToken", nextPageToken);
            }
            uri = uriBuilder.build();
        } catch (final URISyntaxException e) {
            // A malformed endpoint surfaces as an unchecked exception, not as one of the declared
            // checked types.
            throw new RuntimeException(e);
        }
        final HttpGet httpGet = new HttpGet(uri);
        setAuthHeader(httpGet);
        return httpGet;
    }

    private Processor executeCreateProcessorPostRequest(final HttpPost httpPost) throws DocExtractionGenericException, ClientException, IOException {
        try {
            // Non-200 responses with a JSON body escape as ClientException. Only responses whose
            // body cannot be parsed reach this catch.
            return executeRequest(httpPost, Processor.class);
        } catch (HttpResponseException e) {
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.client.create.failure."
                    + e.getStatusCode());
            throw new DocExtractionGenericException("Received non-200 status while trying to create a new document processor: "
                    + e.getStatusCode() + " - " + e.getReasonPhrase());
        }
    }

    private ListProcessorsResponse executeListProcessorsGetRequest(final HttpGet httpGet) throws DocExtractionGenericException, ClientException, IOException {
        try {
            ListProcessorsResponse listProcessorsResponse = executeRequest(httpGet, ListProcessorsResponse.class);
            // The HTTP response may have an empty body - this is ok, so just init an empty response.
            if (listProcessorsResponse == null) {
                listProcessorsResponse = new ListProcessorsResponse();
            }
            // It is possible our response doesn't contain a "processors" block because there are no
            // processors, this is ok, so just init with an empty list.
            if (listProcessorsResponse.getProcessors() == null) {
                listProcessorsResponse.setProcessors(Collections.emptyList());
            }
            return listProcessorsResponse;
        } catch (HttpResponseException e) {
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.client.create.failure."
                    + e.getStatusCode());
            throw new DocExtractionGenericException("Received non-200 status while trying to list document processors: "
                    + e.getStatusCode() + " - " + e.getReasonPhrase());
        }
    }

    /**
     * Both conditions must hold: the type equals FORM_PARSER_PROCESSOR and the processor reports
     * itself enabled.
     */
    private List<Processor> getFilteredProcessors(final ListProcessorsResponse response) {
        return response.getProcessors()
                .stream()
                .filter(p -> ProcessorType.FORM_PARSER_PROCESSOR.equals(p.getType()))
                .filter(Processor::isEnabled)
                .collect(Collectors.toList());
    }

    private <T> T executeRequest(final HttpRequestBase request, final Class<T> returnType) throws ClientException, IOException {
        // This overload widens a Class to a Type, so typed classes and TypeToken generics share
        // one implementation.
        return executeRequest(request, (Type) returnType);
    }

    private <T> T executeRequest(final HttpRequestBase request, final Type returnType) throws ClientException, IOException {
        // Try-with-resources closes the response on every path, including when ClientException or
        // HttpResponseException is thrown.
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            final ContentType contentType = ContentType.get(response.getEntity());
            // The charset comes from the Content-Type header and falls back to UTF-8 when the
            // header or its charset is absent.
            Charset charset = contentType != null ? contentType.getCharset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }

            final StatusLine statusLine = response.getStatusLine();
            switch (statusLine.getStatusCode()) {
                // Every status except 200 lands here. The body is read fully into a string so it
                // can be both parsed and logged.
                default:
                    final String responseData = IOUtils.toString(response.getEntity().getContent(), charset);
                    final Map<String, Object> errorData;
                    try {
                        final Gson gson = new Gson();
                        // A non-JSON body makes Gson throw, which leads to logging and an
                        // HttpResponseException. An empty body makes Gson return null, so the
                        // ClientException then carries a null map.
                        errorData = gson.fromJson(responseData, MAP_TYPE);
                    } catch (Exception e) {
                        LOG.error(statusLine + "\n" + responseData);
                        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                    }
                    throw new ClientException(errorData);
                case HttpStatus.SC_OK: {
                    try (final Reader reader = new InputStreamReader(response.getEntity().getContent(), charset)) {
                        final Gson gson = new Gson();
                        // Gson returns null for an empty body, so callers must handle a null
                        // result.
                        return gson.fromJson(reader, returnType);
                    }
                }
            }
        }
    }

    private String getProcessorEndpoint() {
        // Region and project ID are URL-encoded before being placed in the path. The region is
        // used both as the host prefix and as the location segment.
        final String location = urlEncodeString(configuration.getComputeRegion());
        final String projectId = urlEncodeString(configuration.getProjectId());
        return String.format(PROCESSOR_ENDPOINT_FORMAT, location, projectId, location);
    }

    private String makeCreateProcessorBody(final ProcessorType processorType, final String displayName) {
        final Map<String, Object> bodyObject = new HashMap<>();
        // The enum constant name is sent as the API type string, so constant names must match the
        // types the API accepts.
        bodyObject.put("type", processorType.name());
        bodyObject.put("displayName", displayName);
        return convertToJson(bodyObject);
    }

    private String convertToJson(final Object object) {
        final Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * This is the Gson target for one list page. Gson fills the fields by matching the JSON keys
     * "processors" and "nextPageToken" to the field names.
     */
    private static final class ListProcessorsResponse {
        private List<Processor> processors;
        private String nextPageToken;

        public List<Processor> getProcessors() {
            return processors;
        }

        public void setProcessors(final List<Processor> processors) {
            this.processors = processors;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }

        public void setNextPageToken(final String nextPageToken) {
            this.nextPageToken = nextPageToken;
        }
    }
}
