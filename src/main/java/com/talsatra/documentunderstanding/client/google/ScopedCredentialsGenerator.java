package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.google.auth.oauth2.OAuth2Credentials;

import java.io.IOException;
import java.util.Collection;

/**
 * An interface to encapsulate functionality required to generate scoped credentials
 */
@FunctionalInterface
public interface ScopedCredentialsGenerator {

    /**
     * Generates and scopes credentials from the provided {@link GoogleConfiguration} and returns the result
     *
     * @param configuration the {@link GoogleConfiguration} to create the scoped credentials from
     * @param scopes        the credential scopes to apply
     * @return the scoped {@link OAuth2Credentials}
     */
    OAuth2Credentials generate(GoogleConfiguration configuration, Collection<String> scopes) throws IOException;
}
