package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.google.auth.oauth2.AccessToken;

/**
 * A client of a Google REST API that authenticates with an OAuth2 access token.
 */
public interface GoogleRestClient {
  AccessToken retrieveAccessToken() throws DocExtractionGenericException;
}
