/*
 * Builds the region metadata value object from a raw list of region codes. Each code is paired
 * with a display name looked up for the given locale, and the list order is kept.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import java.util.List;
import java.util.Locale;

public class AvailableRegionsMapper {

    public TextractRegionsMetadata createRegionsMetadata(Locale locale,
                                                    String awsRegion,
                                                    List<String> supportedRegionsListOfString) {
        RegionDisplayNameRetriever regionDisplayNameRetriever = new RegionDisplayNameRetriever();

        TextractSupportedRegions supportedRegions = new TextractSupportedRegions();
        // A null list throws NullPointerException here. An empty list yields metadata with no
        // supported regions.
        supportedRegionsListOfString.forEach( regionName ->
                supportedRegions.addRegion(regionName, regionDisplayNameRetriever.getRegionDisplayName(regionName, locale))
        );
        return new TextractRegionsMetadata(awsRegion, supportedRegions);
    }
}
