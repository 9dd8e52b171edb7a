/*
 * Supplies the v1beta2 Document AI URLs: one for starting a batch OCR job and one for polling an
 * operation by id, each built from the configured region and project with every inserted value
 * URL-encoded.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2;

import com.talsatra.documentunderstanding.client.google.GoogleApiVersion;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;

public class V1Beta2ApiVersion extends GoogleApiVersion {
    private static final String NAME = "v1beta2";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getStartOcrEndpoint(GoogleConfiguration configuration) {
        String endpointFormat = "https://%s-documentai.googleapis.com/v1beta2/projects/%s/locations/%s/documents:batchProcess";
        final String computeRegion = configuration.getComputeRegion();
        return String.format(
                endpointFormat,
                urlEncodeString(computeRegion),
                urlEncodeString(configuration.getProjectId()),
                urlEncodeString(computeRegion));
    }

    @Override
    public String getStartOcrEndpoint(GoogleConfiguration configuration, String processorId) {
        // The processor id is ignored, so both overloads return the same URL.
        return getStartOcrEndpoint(configuration);
    }

    @Override
    public String getPollOperationStatusEndpoint(GoogleConfiguration configuration, String operationId) {
        // The operation id is the suffix taken after "operations/" when the job was started.
        String endpointFormat = "https://%s-documentai.googleapis.com/v1/projects/%s/operations/%s";
        return String.format(
                endpointFormat,
                urlEncodeString(configuration.getComputeRegion()),
                urlEncodeString(configuration.getProjectId()),
                urlEncodeString(operationId));
    }

}
