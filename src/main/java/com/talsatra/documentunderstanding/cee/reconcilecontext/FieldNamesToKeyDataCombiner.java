/*
 * Merges legacy per-field key data with custom entity key data. From the legacy side it keeps only
 * fields whose first element is checkbox or table data, and custom entity fields take precedence
 * on key collisions.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.populate.CheckboxData;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.TableData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FieldNamesToKeyDataCombiner {

    public Map<String, Collection<KeyData>> getCombinedFieldNamesToKeyData(final Object legacyFieldNamesToKeyData,
                                                                           final Map<String, Collection<KeyData>> customEntityExtractionFieldNamesToKeyData) {
        final Map<String /* key name */, Collection<KeyData>> combinedFieldNamesToKeyData = new HashMap<>();
        // When the legacy value is not a Map, including when it is null, the entity map itself is
        // returned rather than a copy.
        if (legacyFieldNamesToKeyData instanceof Map<?, ?> legacyFieldNamesToKeyDataMap) {
            legacyFieldNamesToKeyDataMap.forEach((legacyEntryKey, legacyEntryValue) -> {
                // Entries without a String key or a Collection value are skipped silently, as are
                // empty collections.
                if (!(legacyEntryKey instanceof String && legacyEntryValue instanceof Collection)) {
                    return;
                }
                final String key = (String) legacyEntryKey;
                final Collection<?> value = (Collection<?>) legacyEntryValue;
                if (value.isEmpty()) {
                    return;
                }
                // Keep only the legacy table and checkbox data.
                if ((value.iterator().next() instanceof CheckboxData) || (value.iterator().next() instanceof TableData)) {
                    combinedFieldNamesToKeyData.put(key, (Collection<KeyData>) value);
                }
            });
            // Added after the legacy entries, so an entity with the same field name replaces the
            // legacy table or checkbox data.
            combinedFieldNamesToKeyData.putAll(customEntityExtractionFieldNamesToKeyData);
            return combinedFieldNamesToKeyData;
        }
        return customEntityExtractionFieldNamesToKeyData;
    }
}
