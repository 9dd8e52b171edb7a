/*
 * Shared base for Google API versions: each subclass supplies the endpoint URLs for starting OCR
 * (with or without a processor id) and for polling an operation. The subclass gets these from a
 * GoogleConfiguration, and toString reports the name from ApiVersion.getName.
 */
package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.client.ApiVersion;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class GoogleApiVersion implements ApiVersion {
  public String urlEncodeString(String unencodedString) {
    try {
      // Form-style encoding, so a space becomes '+' rather than %20; Java always supports UTF-8,
      // so the checked exception is only wrapped to satisfy the signature.
      return URLEncoder.encode(unencodedString, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public abstract String getStartOcrEndpoint(GoogleConfiguration configuration);

  public abstract String getStartOcrEndpoint(GoogleConfiguration configuration, String processorId);

  public abstract String getPollOperationStatusEndpoint(GoogleConfiguration configuration, String operationId);

  @Override
  public String toString() {
    return this.getName();
  }
}
