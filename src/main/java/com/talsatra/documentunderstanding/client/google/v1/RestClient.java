/*
 * Shared base for Google REST clients. It turns the configuration plus the scopes a subclass
 * declares into an OAuth2 access token and attaches that token as a Bearer Authorization header.
 * It also provides status-code and URL-encoding helpers and closes the HTTP client it was given.
 * No token is cached here: each setAuthHeader call generates credentials and refreshes a token
 * anew.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleRestClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.exception.RefreshTokenException;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.google.api.client.http.HttpResponseException;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.OAuth2Credentials;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RestClient implements GoogleRestClient, AutoCloseable{
  private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

  protected final GoogleConfiguration configuration;
  protected final InternalHttpClient httpClient;
  protected final ScopedCredentialsGenerator scopedCredentialsGenerator;

  private static final String AUTH_HEADER_FORMAT = "Bearer %s";

  public RestClient(GoogleConfiguration configuration, InternalHttpClient httpClient, ScopedCredentialsGenerator scopedCredentialsGenerator) {
    this.configuration = configuration;
    this.httpClient = httpClient;
    this.scopedCredentialsGenerator = scopedCredentialsGenerator;
  }

  @Override
  public AccessToken retrieveAccessToken() throws DocExtractionGenericException {
    final List<String> scopes = getScopes();
    try {
      OAuth2Credentials credentials = scopedCredentialsGenerator.generate(configuration, scopes);

      return credentials.refreshAccessToken();
    } catch (IOException e) {
      // An IOException whose cause is an HttpResponseException means the token endpoint answered
      // with an HTTP error; it becomes a RefreshTokenException. Any other IOException becomes a
      // credential error.
      Throwable ioExceptionCause = e.getCause();
      if (ioExceptionCause instanceof HttpResponseException) {
        HttpResponseException httpResponseException = (HttpResponseException) ioExceptionCause;
        LOG.error("Non 200 Status code ({}) retrieving access token with scopes: {}. Cause: {}",
          httpResponseException.getStatusCode(), scopes, httpResponseException.getMessage());
        throw new RefreshTokenException(e);
      }

      LOG.error("Unable to fetch credentials with scopes: " + scopes, e);
      throw DocExtractionGenericException.buildCredentialError(e);
    }
  }

  /**
   * Subclasses choose the OAuth scopes; retrieveAccessToken calls this on every token request.
   */
  protected abstract List<String> getScopes();

  /**
   * setHeader replaces any existing Authorization header, so calling this again on the same
   * request leaves only the newest token.
   */
  public void setAuthHeader(HttpRequest request) throws DocExtractionGenericException {
    final AccessToken retrievedAccessToken = retrieveAccessToken();
    final String token = retrievedAccessToken.getTokenValue();
    request.setHeader(HttpHeaders.AUTHORIZATION, String.format(AUTH_HEADER_FORMAT, token));
  }

  /**
   * Only 200 to 299 count as success. For example, 204 returns false, while 199 and 302 both
   * return true.
   */
  public boolean isNotSuccessCode(int statusCode) {
    return statusCode < 200 || statusCode >= 300;
  }

  public int responseStatusCode(HttpResponse response) {
    return response.getStatusLine().getStatusCode();
  }

  /**
   * Form-style encoding in UTF-8: a space becomes "+" and "/" becomes "%2F", so encoded values can
   * be used as single path segments.
   */
  public String urlEncodeString(String unencodedString) {
    try {
      return URLEncoder.encode(unencodedString, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      LOG.error(e.getMessage());
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    httpClient.close();
  }
}
