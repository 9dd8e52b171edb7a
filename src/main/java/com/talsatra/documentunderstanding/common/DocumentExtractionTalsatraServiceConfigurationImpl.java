/*
 * Reads the document extraction service settings from the conf.documentExtraction.service.talsatra
 * bundle through AbstractConfiguration.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.common.config.AbstractConfiguration;

/**
 * Implementation for Document Extraction Talsatra service's configuration
 */
public class DocumentExtractionTalsatraServiceConfigurationImpl extends AbstractConfiguration implements DocumentExtractionTalsatraServiceConfiguration {
    private static final String RESOURCE_BUNDLE = "conf.documentExtraction.service.talsatra";

    public DocumentExtractionTalsatraServiceConfigurationImpl() {
        super(RESOURCE_BUNDLE, false);
    }

    @Override
    public String getDocumentExtractionServiceUrl() {
        // The null default reaches callers unchanged when kvp.serviceUrl is unset, so they must
        // handle a missing URL.
        return getString("kvp.serviceUrl", null);
    }

}
