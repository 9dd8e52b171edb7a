package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.client.HttpClientFactory;
import com.talsatra.documentunderstanding.client.PoolType;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Builds service-account credentials from a {@link GoogleConfiguration}. Token requests go through
 * an HttpClient from the {@link HttpClientFactory}, so they use the same proxy and SSL setup as the
 * API calls. The client is created on first use and shared by all credentials of this generator.
 */
public class GoogleScopedCredentialsGenerator implements ScopedCredentialsGenerator {

  private final Supplier<HttpTransport> transport;

  public GoogleScopedCredentialsGenerator(HttpClientFactory httpClientFactory) {
    this.transport = Suppliers.memoize(() -> newTransport(httpClientFactory));
  }

  @Override
  public OAuth2Credentials generate(GoogleConfiguration configuration, Collection<String> scopes) throws IOException {
    String privateKey = configuration.getPrivateKey();
    if (privateKey == null) {
      throw new IOException("The Google configuration has no private key");
    }
    ServiceAccountCredentials credentials = ServiceAccountCredentials.newBuilder()
        .setClientEmail(configuration.getClientEmail())
        .setClientId(configuration.getClientId())
        // A key pasted from the JSON key file may still hold escaped line breaks
        .setPrivateKeyString(privateKey.replace("\\n", "\n"))
        .setPrivateKeyId(configuration.getPrivateKeyId())
        .setProjectId(configuration.getProjectId())
        .setHttpTransportFactory(transport::get)
        .build();
    return credentials.createScoped(scopes);
  }

  @SuppressWarnings("deprecation")
  private static HttpTransport newTransport(HttpClientFactory httpClientFactory) {
    return new ApacheHttpTransport(new ParamsHttpClient(httpClientFactory.newHttpClient(PoolType.GOOGLE_SCOPED_CREDS_GEN)));
  }

  /**
   * google-http-client's ApacheHttpTransport writes to the client's legacy HttpParams, which
   * clients built by HttpClientBuilder refuse. This delegate gives it a params object of its own
   * and passes every request on unchanged.
   */
  @SuppressWarnings("deprecation")
  private static final class ParamsHttpClient extends CloseableHttpClient {
    private final CloseableHttpClient delegate;
    private final HttpParams params = new BasicHttpParams();

    private ParamsHttpClient(CloseableHttpClient delegate) {
      this.delegate = delegate;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
      return delegate.execute(target, request, context);
    }

    @Override
    public HttpParams getParams() {
      return params;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
      return delegate.getConnectionManager();
    }

    @Override
    public void close() throws IOException {
      delegate.close();
    }
  }
}
