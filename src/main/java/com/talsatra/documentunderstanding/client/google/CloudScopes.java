package com.talsatra.documentunderstanding.client.google;

/**
 * OAuth scopes for Google Cloud APIs.
 */
public final class CloudScopes {
    /**
     * Grants permission to view and manage your data across Google Cloud Platform services.
     */
    public static final String CLOUD_PLATFORM = "https://www.googleapis.com/auth/cloud-platform";

    /**
     * Grants permission to view and manage your Google Cloud Vision data.
     */
    public static final String CLOUD_VISION = "https://www.googleapis.com/auth/cloud-vision";

    private CloudScopes() {
        //Restrict instantiation
    }
}
