/*
 * Turns a string map of settings into the configuration for the "amazon" OCR vendor, keeping the
 * key pair and the source bucket from that map.
 */
package com.talsatra.documentunderstanding.configuration;

import java.util.Map;

public final class AmazonConfiguration implements ExternalServiceConfiguration {

    private final String accessKeyId;
    private final String secretKeyId;
    private final String sourceBucket;

    private AmazonConfiguration(String accessKeyId, String secretKeyId, String sourceBucket) {
        this.accessKeyId = accessKeyId;
        this.secretKeyId = secretKeyId;
        this.sourceBucket = sourceBucket;
    }

    /**
     * Reads the keys "access_key_id", "secret_key_id" and "sourceBucket" from the map; a key that
     * is absent leaves its field null, and nothing is checked at this point.
     */
    public static AmazonConfiguration from(Map<String, String> providedCredentials) {
        return new AmazonConfiguration(
            providedCredentials.get("access_key_id"),
            providedCredentials.get("secret_key_id"),
            providedCredentials.get("sourceBucket")
        );
    }

    @Override
    public void validate() {
        //TODO: implement
    }

    public String getSourceBucket() {
        return sourceBucket;
    }
}
