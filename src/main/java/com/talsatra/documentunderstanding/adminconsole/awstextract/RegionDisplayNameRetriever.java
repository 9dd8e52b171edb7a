/*
 * Turns a region code into a localized label. It reads a key made of a fixed prefix plus the code
 * from the resource bundle for the given locale, and falls back to the code itself.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

public class RegionDisplayNameRetriever {

    private static final String RESOURCE_BUNDLE = "com.talsatra.documentunderstanding.resources";
    private static final String PROPERTY_KEY_PREFIX = "adminconsole.aws.region.";

    public String getRegionDisplayName(String regionName, Locale locale) {
        if (Objects.isNull(regionName)) {
            // A null code yields an empty label rather than null.
            return "";
        }
        if (Objects.isNull(locale)) {
            // Without a locale no bundle is loaded, and the raw code serves as the label.
            return regionName;
        }
        ResourceBundle resourceBundle = getResourceBundle(locale);
        return getDisplayNameFromBundle(regionName, resourceBundle);
    }

    private ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
    }

    private String getDisplayNameFromBundle(String regionName, ResourceBundle resourceBundle) {
        // For code "eu-west-1" the key is "adminconsole.aws.region.eu-west-1".
        String propertyKey = PROPERTY_KEY_PREFIX + regionName;
        try {
            return resourceBundle.getString(propertyKey);
        } catch (MissingResourceException e) {
            // A code with no entry in the bundle is shown as-is, so a region unknown to the bundle
            // still gets a label.
            return regionName;
        }
    }

}
