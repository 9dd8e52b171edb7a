/*
 * Supplies the v1 Document AI endpoint strings. The compute region and project ID are URL-encoded
 * with urlEncodeString, and the region is used twice, as the host prefix and as the locations
 * segment. The processor ID is inserted unchanged. The poll endpoint also encodes the operation
 * ID. The processor-less start endpoint always throws.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.google.GoogleApiVersion;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;

/**
 * See {@code GoogleApiVersion} for general documentation
 */
public class V1ApiVersion extends GoogleApiVersion {

  @Override
  public String getStartOcrEndpoint(GoogleConfiguration configuration) {
    throw new UnsupportedOperationException("Can not perform without a processor specified");
  }

  @Override
  public String getStartOcrEndpoint(GoogleConfiguration configuration, String processorId) {
    // Ends in ":batchProcess", so it targets asynchronous batch processing that returns an
    // operation, not an inline result.
    String endpointFormat = "https://%s-documentai.googleapis.com/v1/projects/%s/locations/%s/processors/%s:batchProcess";
    String computeRegion = configuration.getComputeRegion();

    return String.format(endpointFormat, urlEncodeString(computeRegion), urlEncodeString(configuration.getProjectId()), urlEncodeString(computeRegion), processorId);
  }

  @Override
  public String getPollOperationStatusEndpoint(GoogleConfiguration configuration, String operationId) {
    String endpointFormat = "https://%s-documentai.googleapis.com/v1/projects/%s/operations/%s";

    return String.format(endpointFormat, urlEncodeString(configuration.getComputeRegion()), urlEncodeString(configuration.getProjectId()), urlEncodeString(operationId));
  }
}
