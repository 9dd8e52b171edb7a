/*
 * Serves the regions-metadata function. Each call sends a fresh metadata request through the
 * shared requestor, then maps the reported region and the supported codes to labelled entries for
 * the caller's locale and returns the dictionary value. Unlike the support service, it does not
 * check the status code. A reply without a JSON body carries a null region and an empty list,
 * which become a null awsRegion and no entries.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Value;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

public class TextractRegionsMetadataDelegate {

    private final TextractRegionsMetadataRequestor regionsMetadataRequestor;

    public TextractRegionsMetadataDelegate(TextractRegionsMetadataRequestor regionsMetadataRequestor) {
        this.regionsMetadataRequestor = regionsMetadataRequestor;
    }

    public Value<ImmutableDictionary> retrieveTextractRegionsMetadata(Locale locale)
            throws TextractRegionsMetadataException {
        final TextractRegionsMetadataResponse textractRegionsMetadataResponse = performMetadataRequest();
        final AvailableRegionsMapper availableRegionsMapper = new AvailableRegionsMapper();

        final TextractRegionsMetadata regionsMetadata = availableRegionsMapper
                .createRegionsMetadata(locale,
                        textractRegionsMetadataResponse.getDocumentExtractionAwsRegion(),
                        textractRegionsMetadataResponse.getTextractSupportedRegions());
        return regionsMetadata.toValue();
    }

    /**
     * URI and I/O failures are wrapped in a checked exception that the function turns into a
     * script error. This includes the IOException from the requestor's final attempt.
     */
    private TextractRegionsMetadataResponse performMetadataRequest() throws TextractRegionsMetadataException {
        try{
            return this.regionsMetadataRequestor.getTextractRegionsMetadata();
        } catch (URISyntaxException | IOException e) {
            throw new TextractRegionsMetadataException("An error occurred when making the request to retrieve AWS Textract Regions Metadata", e);
        }
    }
}
