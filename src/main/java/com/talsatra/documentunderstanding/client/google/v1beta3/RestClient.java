/*
 * Shared base for the v1beta3 Google REST clients: turns the configuration and the scopes a
 * subclass declares into an OAuth2 access token for a Bearer Authorization header, and provides
 * status-code and URL-encoding helpers.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.google.GoogleRestClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1beta3.exception.RefreshTokenException;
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

/**
 * Subclasses supply only their OAuth scopes. The injected HTTP client is closed together with this
 * object.
 */
public abstract class RestClient implements GoogleRestClient, AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);
  private static final String AUTH_HEADER_FORMAT = "Bearer %s";

  protected final GoogleConfiguration configuration;
  protected final InternalHttpClient httpClient;
  protected final ScopedCredentialsGenerator scopedCredentialsGenerator;

  public RestClient(GoogleConfiguration configuration, InternalHttpClient httpClient, ScopedCredentialsGenerator scopedCredentialsGenerator) {
    this.configuration = configuration;
    this.httpClient = httpClient;
    this.scopedCredentialsGenerator = scopedCredentialsGenerator;
  }

  /**
   * Generates scoped credentials and refreshes a token on each call. Nothing in this class caches
   * the token, so every setAuthHeader triggers a token request.
   */
  @Override
  public AccessToken retrieveAccessToken() throws DocExtractionGenericException {
    final List<String> scopes = getScopes();
    try {
      OAuth2Credentials credentials = scopedCredentialsGenerator.generate(configuration, scopes);
      return credentials.refreshAccessToken();
    } catch (IOException e) {
      // The token endpoint answered with an HTTP error: the credentials were refused
      Throwable ioExceptionCause = e.getCause();
      // Only an HttpResponseException cause becomes RefreshTokenException; other I/O failures,
      // such as network errors, become a generic credential error.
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
   * Determines which scopes every token request made through this class asks for.
   */
  protected abstract List<String> getScopes();

  /**
   * setHeader replaces any existing Authorization header, so a request can be re-signed; token
   * "abc" gives "Bearer abc".
   */
  public void setAuthHeader(HttpRequest request) throws DocExtractionGenericException {
    final AccessToken retrievedAccessToken = retrieveAccessToken();
    request.setHeader(HttpHeaders.AUTHORIZATION, String.format(AUTH_HEADER_FORMAT, retrievedAccessToken.getTokenValue()));
  }

  /**
   * Only 200 to 299 count as success, so 199, redirects such as 302, and all 4xx and 5xx codes are
   * failures.
   */
  public boolean isNotSuccessCode(int statusCode) {
    return statusCode < 200 || statusCode >= 300;
  }

  public int responseStatusCode(HttpResponse response) {
    return response.getStatusLine().getStatusCode();
  }

  /**
   * Uses form encoding: a space becomes "+" and "/" becomes "%2F", so a value with slashes stays a
   * single path segment. UTF-8 is always supported, so the catch only wraps a checked exception
   * that cannot occur.
   */
  public String urlEncodeString(String unencodedString) {
    try {
      return URLEncoder.encode(unencodedString, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      LOG.error(e.getMessage());
      throw new RuntimeException(e);
    }
  }

  /**
   * Closes the shared HTTP client passed to the constructor, so any other holder of that client
   * loses it too.
   */
  @Override
  public void close() {
    httpClient.close();
  }
}
