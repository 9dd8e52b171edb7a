/*
 * Holds one metadata reply: the HTTP status plus the region and supported-region list that Gson
 * fills from the textract_region and textract_supported_regions JSON fields. Gson creates the
 * object through the no-argument constructor and sets the final fields reflectively. The status is
 * not part of the JSON, so the requestor sets it afterwards with withStatusCode.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TextractRegionsMetadataResponse {

    /**
     * Not final, because the status is set after Gson parsing. It stays 0 in a Gson-built instance
     * until withStatusCode runs.
     */
    private int statusCode;

    @SerializedName("textract_region")
    private final String documentExtractionAwsRegion;

    @SerializedName("textract_supported_regions")
    private final List<String> textractSupportedRegions;

    /**
     * Gson starts from these defaults, so a JSON body without textract_supported_regions keeps an
     * empty list instead of null.
     */
    public TextractRegionsMetadataResponse() {
        this(0, null, new ArrayList<>());
    }

    public TextractRegionsMetadataResponse(int statusCode) {
        this(statusCode, null, new ArrayList<>());
    }

    TextractRegionsMetadataResponse(int statusCode,
                                    String documentExtractionAwsRegion,
                                    List<String> textractSupportedRegions) {
        this.statusCode = statusCode;
        this.documentExtractionAwsRegion = documentExtractionAwsRegion;
        this.textractSupportedRegions = textractSupportedRegions;
    }

    public String getDocumentExtractionAwsRegion() {
        return documentExtractionAwsRegion;
    }

    public List<String> getTextractSupportedRegions() {
        return textractSupportedRegions;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Changes and returns this same instance rather than a copy, so it should be called before the
     * response is handed on.
     */
    public TextractRegionsMetadataResponse withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

}
