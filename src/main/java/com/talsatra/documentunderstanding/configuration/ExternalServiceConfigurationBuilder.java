/*
 * Functional type for the vendor factories in the adapter's table; each takes the raw settings map
 * and returns an unvalidated configuration.
 */
package com.talsatra.documentunderstanding.configuration;

import java.util.Map;

@FunctionalInterface
public interface ExternalServiceConfigurationBuilder {
    ExternalServiceConfiguration build(Map<String, String> providedCredentials);
}
