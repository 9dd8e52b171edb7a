/*
 * Picks and builds the configuration for the OCR vendor named in a settings map. The map comes
 * either from the admin console, through the injected DocumentExtractionConfiguration, or from the
 * caller. The entry under "ocr_vendor" selects a builder from a fixed table, and the builder turns
 * the whole map into a configuration object. Both public methods then run that object's validate,
 * so a caller gets a configuration only if validation raised no exception.
 */
package com.talsatra.documentunderstanding.configuration;

import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.log4j.Logger;

public class ExternalServiceConfigurationAdapter {

    private static final Logger LOG = Logger.getLogger(ExternalServiceConfigurationAdapter.class);

    public static final String OCR_VENDOR_KEY = "ocr_vendor";

    public static final String OCR_VENDOR_GOOGLE = "google";
    public static final String OCR_VENDOR_GOOGLE_V1B3 = "google_v1beta3";
    public static final String OCR_VENDOR_AMAZON = "amazon";

    private final DocumentExtractionConfiguration documentExtractionConfiguration;

    /**
     * Maps a vendor key to the factory that builds its configuration. ImmutableMap keeps it fixed,
     * and only the exact strings "google" and "amazon" are looked up here.
     */
    private static final Map<String, ExternalServiceConfigurationBuilder> PROVIDER_TO_CONFIGURATION_MAP =
            ImmutableMap.of(
                    OCR_VENDOR_GOOGLE, GoogleConfiguration::from,
                    OCR_VENDOR_AMAZON, AmazonConfiguration::from
            );

    public ExternalServiceConfigurationAdapter(DocumentExtractionConfiguration documentExtractionConfiguration) {
        this.documentExtractionConfiguration = documentExtractionConfiguration;
    }

    /**
     * Reads the current admin-console values on every call rather than caching them, so later
     * changes to the settings are picked up.
     */
    public ExternalServiceConfiguration getConfiguration() throws DocExtractionGenericException {
        Map<String, String> adminConsoleCredentials = this.documentExtractionConfiguration.getConfigurationValues();
        ExternalServiceConfiguration externalServiceConfiguration = createExternalServiceConfiguration(adminConsoleCredentials);
        externalServiceConfiguration.validate();
        return externalServiceConfiguration;
    }

    public ExternalServiceConfiguration getConfigurationFromUserProvidedCredentials(Map<String, String> userProvidedCredentials) throws DocExtractionGenericException {
        ExternalServiceConfiguration externalServiceConfiguration = createExternalServiceConfiguration(userProvidedCredentials);
        externalServiceConfiguration.validate();
        return externalServiceConfiguration;
    }

    /**
     * The same credentials map is passed whole to the builder, so the vendor key and the
     * vendor-specific keys must sit side by side in one map.
     */
    private ExternalServiceConfiguration createExternalServiceConfiguration(Map<String, String> adminConsoleCredentials) throws DocExtractionGenericException {
        String provider = adminConsoleCredentials.get(OCR_VENDOR_KEY);
        // The match is exact and case-sensitive. For example, "Google" or a missing "ocr_vendor"
        // entry falls through and throws the credential error.
        if (provider != null && PROVIDER_TO_CONFIGURATION_MAP.containsKey(provider)) {
            return PROVIDER_TO_CONFIGURATION_MAP.get(provider).build(adminConsoleCredentials);
        }
        LOG.error("Unknown external service provider (" + provider + ")");
        throw DocExtractionGenericException.buildCredentialError(null);
    }
}
