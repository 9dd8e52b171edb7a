/*
 * Builds OpenTracing-enabled Apache client builders that carry deployment identity: site, server
 * and customer IDs. create wraps a builder, registers a request interceptor and then span
 * decorators, and returns the builder itself. The wrapper stays reachable through its inner-class
 * interceptor and decorator. Those classes are non-static so they can use the wrapper's
 * configuration objects on every request. The interceptor copies the IDs into request headers only
 * when the target matches the configured service URL. The span decorator tags every traced
 * request's span with the IDs, alongside the library's standard HTTP tags.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.appiancorp.suite.DeploymentEnvironmentConfiguration;
import com.google.common.collect.ImmutableMap;

import io.opentracing.Span;
import io.opentracing.contrib.apache.http.client.ApacheClientSpanDecorator;
import io.opentracing.contrib.apache.http.client.TracingHttpClientBuilder;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

public class TracingHttpClientBuilderCreator
{
    /**
     * The same three names serve as both HTTP header names and span tag keys.
     */
    private final static String CUSTOMER_ID = "Talsatra-Customer-Id";
    private final static String SERVER_ID = "Talsatra-Server-Id";
    private final static String SITE_ID = "Talsatra-Site-Id";

    private final TracingHttpClientBuilder tracingHttpClientBuilder;
    private final DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration;
    private DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration;

    TracingHttpClientBuilderCreator(DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration,
                                    DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration,
                                    TracingHttpClientBuilder tracingHttpClientBuilder)
    {
        this.deploymentEnvironmentConfiguration = deploymentEnvironmentConfiguration;
        this.documentExtractionTalsatraServiceConfiguration = documentExtractionTalsatraServiceConfiguration;
        this.tracingHttpClientBuilder = tracingHttpClientBuilder;
    }

    /**
     * Hands over the deployment decorator and the library's standard HTTP tag decorator together
     * in one list.
     */
    private TracingHttpClientBuilderCreator addDecorators() {
        tracingHttpClientBuilder
            .withSpanDecorators(
                Arrays.asList(
                    new DeploymentEnvironmentSpanDecorator(),
                    new ApacheClientSpanDecorator.StandardTags()
                )
            );
        return this;
    }

    /**
     * addInterceptorFirst places the header interceptor ahead of any other request interceptors on
     * the builder.
     */
    private TracingHttpClientBuilderCreator addInterceptors() {
        tracingHttpClientBuilder
            .addInterceptorFirst(
                new DeploymentEnvironmentRequestInterceptor()
            );
        return this;
    }

    private TracingHttpClientBuilder getTracingHttpClientBuilder() {
        return tracingHttpClientBuilder;
    }

    /**
     * Entry point for the supplier bean; each call creates and decorates a brand-new builder.
     */
    public static TracingHttpClientBuilder create(
        DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration,
        DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration) {

            return create(deploymentEnvironmentConfiguration, documentExtractionTalsatraServiceConfiguration, new TracingHttpClientBuilder());
    }

    /**
     * Package-private overload that lets a prepared builder be passed in; it returns that same
     * builder after the interceptor and decorators are added.
     */
    static TracingHttpClientBuilder create(
        DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration,
        DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration,
        TracingHttpClientBuilder tracingHttpClientBuilder
    ) {
        return new TracingHttpClientBuilderCreator(deploymentEnvironmentConfiguration, documentExtractionTalsatraServiceConfiguration, tracingHttpClientBuilder)
        .addInterceptors()
        .addDecorators()
        .getTracingHttpClientBuilder();
    }

    /**
     * Reads the three IDs anew on each call and turns them into decimal strings; for example, site
     * id 42 becomes "42". ImmutableMap keeps insertion order, so iteration yields site, server and
     * then customer.
     */
    private Map<String, String> deploymentEnvironmentSettingsMap() {
        final int siteId = deploymentEnvironmentConfiguration.getSiteId();
        final int serverId = deploymentEnvironmentConfiguration.getServerId();
        final int customerId = deploymentEnvironmentConfiguration.getCustomerId();
        return ImmutableMap.of(SITE_ID, Integer.toString(siteId),
            SERVER_ID, Integer.toString(serverId),
            CUSTOMER_ID, Integer.toString(customerId));
    }

    /**
     * Tags each request span as the request starts; the response and error hooks add no tags here.
     */
    class DeploymentEnvironmentSpanDecorator implements ApacheClientSpanDecorator {

        public void onRequest(HttpRequestWrapper request, HttpContext httpContext, Span span) {
            deploymentEnvironmentSettingsMap().forEach(span::setTag);
        }

        public void onResponse(HttpResponse response, HttpContext httpContext, Span span) {

        }

        public void onError(HttpRequest request, HttpContext httpContext, Exception ex, Span span) {

        }
    }

    class DeploymentEnvironmentRequestInterceptor implements HttpRequestInterceptor {
        public void process(HttpRequest request, HttpContext context) {
            // A null URL fails the test below, so no deployment headers are sent.
            final String kvpServiceUrl = documentExtractionTalsatraServiceConfiguration.getDocumentExtractionServiceUrl();
            // adapt gives typed access to this execution's context, including its target host.
            HttpClientContext clientContext = HttpClientContext.adapt(context);

            // deployment headers are only sent to the document extraction service
            if (kvpServiceUrl != null && clientContext.getTargetHost().toURI().startsWith(kvpServiceUrl)) {
                // The test compares against the target's scheme, host and optional port as a
                // string, so the configured URL must be a prefix of that string. setHeader
                // replaces any header of the same name instead of adding a second one.
                deploymentEnvironmentSettingsMap().forEach(request::setHeader);
            }

        }
    }
}
