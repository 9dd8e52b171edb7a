/*
 * Immutable pair of the current region code and its supported-regions collection. toValue converts
 * it into the dictionary returned by the textractRegionsMetadata expression function.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public class TextractRegionsMetadata {

    /**
     * These package-visible keys are the contract of the returned dictionary. awsRegion holds a
     * string, and textractSupportedRegions holds the list of label/value dictionaries.
     */
    static final String AWS_REGION_KEY = "awsRegion";
    static final String SUPPORTED_REGIONS_KEY = "textractSupportedRegions";

    private final String regionName;
    private final TextractSupportedRegions supportedRegions;

    public TextractRegionsMetadata(String regionName, TextractSupportedRegions supportedRegions) {
        this.regionName = regionName;
        this.supportedRegions = supportedRegions;
    }

    public String getRegionName() {
        return regionName;
    }

    public TextractSupportedRegions getSupportedRegions() {
        return supportedRegions;
    }

    /**
     * Builds a two-entry dictionary. The supported regions become a list value, and an empty
     * collection gives an empty list rather than a missing key.
     */
    public Value<ImmutableDictionary> toValue() {
        final Map<String, Value> regionsMetadataMap = new HashMap<>();

        regionsMetadataMap.put(AWS_REGION_KEY, Type.STRING.valueOf(regionName));
        regionsMetadataMap.put(SUPPORTED_REGIONS_KEY, supportedRegions.toValue());

        return Type.MAP.valueOf(ImmutableDictionary.of(regionsMetadataMap));
    }
}
