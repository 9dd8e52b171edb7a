/*
 * Holds the Google service-account settings, source and destination buckets, and compute region
 * used for document extraction. The static from builds an instance straight from a string map, so
 * missing keys become null fields. validate is the gate the adapter runs afterwards, and it
 * rejects null fields and unknown regions with a credential error. The getters expose the fields
 * unchanged.
 */
package com.talsatra.documentunderstanding.configuration;

import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suite.cfg.DocumentExtractionGoogleComputeRegion;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public final class GoogleConfiguration implements ExternalServiceConfiguration {

    private static final Logger LOG = Logger.getLogger(GoogleConfiguration.class);

    private final String projectId;
    private final String privateKeyId;
    private final String privateKey;
    private final String clientEmail;
    private final String clientId;
    private final String sourceBucket;
    private final String destinationBucket;
    private final String computeRegion;

    public GoogleConfiguration(String projectId, String privateKeyId, String privateKey, String clientEmail,
            String clientId, String sourceBucket, String destinationBucket, String computeRegion) {
        this.projectId = projectId;
        this.privateKeyId = privateKeyId;
        this.privateKey = privateKey;
        this.clientEmail = clientEmail;
        this.clientId = clientId;
        this.sourceBucket = sourceBucket;
        this.destinationBucket = destinationBucket;
        this.computeRegion = computeRegion;
    }

    /**
     * Maps snake_case keys such as "project_id" and "compute_region", plus the camelCase
     * "sourceBucket" and "destinationBucket", onto the fields. The key spellings must match what
     * the settings map holds, otherwise a field stays null and validate fails.
     */
    public static GoogleConfiguration from(Map<String, String> providedCredentials) {
        return new GoogleConfiguration(
            providedCredentials.get("project_id"),
            providedCredentials.get("private_key_id"),
            providedCredentials.get("private_key"),
            providedCredentials.get("client_email"),
            providedCredentials.get("client_id"),
            providedCredentials.get("sourceBucket"),
            providedCredentials.get("destinationBucket"),
            providedCredentials.get("compute_region")
        );
    }

    public String getSourceBucket() {
        return sourceBucket;
    }

    public String getDestinationBucket() {
        return destinationBucket;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getPrivateKeyId() {
        return privateKeyId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public String getClientId() {
        return clientId;
    }

    public String getComputeRegion() {
        return computeRegion;
    }

    @Override
    public void validate() throws DocExtractionGenericException {
        // Checks every field except clientId for null. Because the || short-circuits,
        // isValidRegion runs only when computeRegion is non-null. For example, with all fields set
        // but computeRegion equal to "nowhere", the region check fails and the credential error is
        // thrown.
        if (Stream.of(projectId, privateKeyId, privateKey, clientEmail, sourceBucket, destinationBucket,
                computeRegion).anyMatch(Objects::isNull) ||
                !DocumentExtractionGoogleComputeRegion.isValidRegion(computeRegion)) {
            LOG.error("Google credentials are either incomplete or not valid");
            throw DocExtractionGenericException.buildCredentialError(null);
        }
    }
}
