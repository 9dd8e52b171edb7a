/*
 * Common contract for vendor configurations, which the adapter calls once after building one.
 */
package com.talsatra.documentunderstanding.configuration;

import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;

public interface ExternalServiceConfiguration {
    void validate() throws DocExtractionGenericException;
}
