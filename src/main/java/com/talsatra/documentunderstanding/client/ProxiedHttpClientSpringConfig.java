/*
 * Spring wiring for the HTTP client stack. A call on the HttpClientFunction bean creates an
 * InternalHttpClient, which asks the shared HttpClientFactory for a client. The factory takes a
 * tracing builder from one supplier bean and a pool from DocExtractConnectionManagerBuilder, which
 * is constructed with the socket-factory registry supplier bean. Because the builder and registry
 * beans are suppliers rather than single objects, every get produces a new instance instead of
 * handing out a shared one. Other beans, such as ProxyConfiguration, CertificateSslContextFactory
 * and the deployment and limits configurations, arrive as method parameters.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.client.google.GoogleScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.common.DocumentExtractionTalsatraServiceConfiguration;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.security.ssl.SslSpringConfig;
import com.appiancorp.suite.DeploymentEnvironmentConfiguration;
import com.appiancorp.suite.DeploymentEnvironmentSpringConfig;
import com.appiancorp.suite.SuiteSpringConfig;
import com.appiancorp.suite.cfg.ProxyConfiguration;

import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DeploymentEnvironmentSpringConfig.class, SuiteSpringConfig.class, SslSpringConfig.class, DocumentUnderstandingCommonSpringConfig.class})
public class ProxiedHttpClientSpringConfig {

    // Each call yields a new InternalHttpClient, and with it a new pooled client, so the caller is
    // responsible for closing it.
    @Bean
    public HttpClientFunction httpClientFunction(HttpClientFactory httpClientFactory) {
        return poolType -> new InternalHttpClient(httpClientFactory, poolType);
    }

    @Bean
    public HttpClientFactory httpClientFactory(ProxyConfiguration proxyConfiguration,
                                               Supplier<HttpClientBuilder> httpClientBuilderSupplier,
                                               DocExtractConnectionManagerBuilder docExtractConnectionManagerBuilder) {
        return new HttpClientFactory(proxyConfiguration, httpClientBuilderSupplier, docExtractConnectionManagerBuilder);
    }

    // Returns a supplier, not a builder: HttpClientFactory mutates what it receives, so each get
    // must produce a fresh, separately decorated builder.
    @Bean
    public Supplier<HttpClientBuilder> traceableHttpClientBuilder(DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration,
                                                                  DocumentExtractionTalsatraServiceConfiguration documentExtractionTalsatraServiceConfiguration)  {
        return () -> TracingHttpClientBuilderCreator.create(deploymentEnvironmentConfiguration, documentExtractionTalsatraServiceConfiguration);
    }

    // Receives the registry as a supplier, so it can obtain a fresh registry whenever it needs one
    // rather than holding a single instance.
    @Bean
    public DocExtractConnectionManagerBuilder poolTypeMetricsConnectionManagerBuilder(Supplier<Registry<ConnectionSocketFactory>> connectionSocketFactoryRegistrySupplier,
                                                                                      DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration) {
        return new DocExtractConnectionManagerBuilder(connectionSocketFactoryRegistrySupplier, documentExtractionLimitsConfiguration);
    }

    // Rebuilt on every get, so each registry uses whatever SSL context getOrCreateSslContext
    // returns at that moment.
    @Bean
    public Supplier<Registry<ConnectionSocketFactory>> connectionSocketFactoryRegistrySupplier(CertificateSslContextFactory sslContextFactory) {
        return () -> {
            SSLContext sslContext = sslContextFactory.getOrCreateSslContext();
            // The two nulls leave supported protocols and cipher suites to the defaults; the
            // verifier checks certificate host names using the default public-suffix list.
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
                sslContext,
                null,
                null,
                new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault())
            );
            // The connection manager looks up socket factories by route scheme, so plain HTTP
            // targets get ordinary sockets and HTTPS targets get the SSL factory above.
            return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslConnectionSocketFactory)
                .build();
        };
    }

    // Each get builds a new generator around the one shared factory.
    @Bean
    public Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier(HttpClientFactory httpClientFactory) {
        return () -> new GoogleScopedCredentialsGenerator(httpClientFactory);
    }
}
