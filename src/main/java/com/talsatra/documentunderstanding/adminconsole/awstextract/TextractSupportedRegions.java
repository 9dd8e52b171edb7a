/*
 * Ordered collection of pairs of region code and display name, converted into the list of
 * dictionaries used as textractSupportedRegions. Entries are appended in the order given and are
 * never removed or deduplicated, so a repeated code appears twice in the output.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextractSupportedRegions {

    private final List<TextractSupportedRegionEntry> supportedRegionEntries = new ArrayList<>();

    /**
     * Returns this so calls can be chained. A null name or label is stored as given.
     */
    public TextractSupportedRegions addRegion(String regionName, String regionDisplayName) {
        this.supportedRegionEntries.add(new TextractSupportedRegionEntry(regionName, regionDisplayName));
        return this;
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it alter later toValue
     * output.
     */
    List<TextractSupportedRegionEntry> getSupportedRegionEntries() {
        return supportedRegionEntries;
    }

    /**
     * Each entry becomes one dictionary, in list order. For ("eu-west-1", "Ireland") the element
     * is {label: "Ireland", value: "eu-west-1"}. An empty collection gives an empty list value.
     */
    public Value<ImmutableDictionary[]> toValue() {
        final ImmutableDictionary[] supportedRegionsArray = this.supportedRegionEntries.stream()
                .map(TextractSupportedRegionEntry::toImmutableDictionary)
                .toArray(ImmutableDictionary[]::new);

        return Type.LIST_OF_MAP.valueOf(supportedRegionsArray);
    }

    static class TextractSupportedRegionEntry {
        /**
         * The value key holds the region code and the label key holds the localized name.
         */
        static final String LABEL_KEY = "label";
        static final String VALUE_KEY = "value";

        private final String regionName;
        private final String regionDisplayName;

        public TextractSupportedRegionEntry(String regionName, String regionDisplayName) {
            this.regionName = regionName;
            this.regionDisplayName = regionDisplayName;
        }

        public String getRegionName() {
            return regionName;
        }

        public String getRegionDisplayName() {
            return regionDisplayName;
        }

        public ImmutableDictionary toImmutableDictionary() {
            final Map<String, Value> entryMap = new HashMap<>();

            entryMap.put(LABEL_KEY, Type.STRING.valueOf(regionDisplayName));
            entryMap.put(VALUE_KEY, Type.STRING.valueOf(regionName));

            return ImmutableDictionary.of(entryMap);
        }
    }
}
