/*
 * Fills one record of a custom datatype from predicted key data grouped by field name. Each field
 * is looked up by name, and the matching KeyData collection is reduced to one value. That value
 * can be a single element's own value when its kind fits the field type, several elements joined
 * as text for string fields, or a list of records built by CustomDatatypeListMapper for a complex
 * field backed by a table. Complex fields are left null while table learning is off.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomComplexField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CustomDatatypeMapper {
    private static final Logger LOG = Logger.getLogger(CustomDatatypeMapper.class);
    /**
     * Read on every complex field to decide whether it is filled at all.
     */
    private final DocumentExtractionFeatureToggles featureToggles;
    /**
     * Delegate that turns a TableData into record lists for complex fields.
     */
    private final CustomDatatypeListMapper customDatatypeListMapper;

    public CustomDatatypeMapper(
            DocumentExtractionFeatureToggles featureToggles,
            CustomDatatypeListMapper customDatatypeListMapper
    ) {
        this.featureToggles = featureToggles;
        this.customDatatypeListMapper = customDatatypeListMapper;
    }

    /**
     * @param fieldNamesToKeyData mapping of the custom data type field name to the key value data predicted
     * It is assumed the mapping is already checked for matching types. It will do additional checks to ensure
     * the data can reasonably be put into the field type, but we are not attempting to convert the values.
     */
    public Map<CustomField, Object> map(CustomDatatype customDatatype, Map<String, Collection<KeyData>> fieldNamesToKeyData) {
        // A LinkedHashMap keeps the result in the datatype's field order, and every field gets a
        // key, with null when nothing fits.
        Map<CustomField, Object> accumulator = new LinkedHashMap<>();
        Map<CustomFieldType, AtomicInteger> typeCounts = new EnumMap<>(CustomFieldType.class);

        AtomicInteger supportedMappedCount = new AtomicInteger();
        AtomicInteger supportedEmptyCount = new AtomicInteger();
        AtomicInteger unsupportedCount = new AtomicInteger();
        AtomicInteger supportedCount = new AtomicInteger();

        // iterate over the fields of the custom data type and pull out the matching data
        for (CustomField field : customDatatype.getFields()) {
            // One unnamed field aborts the whole mapping with an exception; no partial result is
            // returned.
            if (field.getName() == null || field.getName().isEmpty()) {
                throw new IllegalArgumentException("Property name is null or empty");
            }

            // statistics
            typeCounts.computeIfAbsent(field.getType(), k -> new AtomicInteger()).getAndIncrement();

            // With the toggle off, complex fields are set to null without looking at
            // fieldNamesToKeyData.
            if (CustomFieldType.COMPLEX.equals(field.getType()) && !featureToggles.isTableLearningEnabled()) {
                accumulator.put(field, null);
                unsupportedCount.getAndIncrement();
                continue;
            }

            // Key data under names matching no field is ignored. A field whose name is absent gets
            // null.
            if (fieldNamesToKeyData.containsKey(field.getName())) {
                Collection<KeyData> keyData = fieldNamesToKeyData.get(field.getName());
                Object extractedValue = getValueFromKeyData(field, keyData);

                accumulator.put(field, extractedValue);
                supportedMappedCount.getAndIncrement();
            } else {
                accumulator.put(field, null);
                supportedEmptyCount.getAndIncrement();
            }

            supportedCount.getAndIncrement();
        }
        return accumulator;
    }

    /**
     * Example: one KeyValuePairData for a STRING field returns its value. Two elements for a
     * STRING field are joined. One CheckboxData for a STRING field, two elements for a COMPLEX
     * field, or an empty collection all give null.
     */
    private Object getValueFromKeyData(CustomField field, Collection<KeyData> keyData) {
        Object extractedValue;
        // a single element gives a table for complex fields or its own value if the types match;
        // several elements are joined for string fields
        if (keyData.size() == 1 && CustomFieldType.COMPLEX.equals(field.getType())) {
            extractedValue = getTableValue(field, keyData);
        } else if (keyData.size() == 1 && doTypesMatch(Iterables.getOnlyElement(keyData), field.getType())) {
            extractedValue = getSingleElementValue(keyData);
        } else if (keyData.size() > 1 && CustomFieldType.STRING.equals(field.getType())) {
            extractedValue = getJoinedValue(keyData);
        } else {
            extractedValue = null;
        }
        return extractedValue;
    }

    private static Object getSingleElementValue(Collection<KeyData> keyData) {
        return Iterables.getOnlyElement(keyData).getExtractedValue();
    }

    /**
     * Assumes any COMPLEX field is a CustomComplexField; otherwise the cast throws
     * ClassCastException.
     */
    private Object getTableValue(CustomField field, Collection<KeyData> keyData) {
        KeyData onlyElement = Iterables.getOnlyElement(keyData);
        if (onlyElement instanceof TableData) {
            TableData tableData = (TableData) onlyElement;
            CustomDatatype elementType = ((CustomComplexField) field).getCustomDatatype();
            return customDatatypeListMapper.map(elementType, tableData);
        } else {
            // A single non-table prediction for a complex field is logged, and the field stays
            // null.
            LOG.error(String.format("Field %s type was a list of record type, but the prediction was not a TableData", field.getName()));
            return null;
        }
    }

    /**
     * Values are joined with a single space in the collection's order, e.g. "123" and "Main St"
     * become "123 Main St". Element kinds are not checked, so a checkbox contributes "true" or
     * "false". A null extracted value would throw NullPointerException.
     */
    private static String getJoinedValue(Collection<KeyData> keyData) {
        return keyData.stream()
                .map(data -> data.getExtractedValue().toString())
                .collect(Collectors.joining(" "));
    }

    /**
     * Only these three kind-to-type pairings count; TableData is handled only on the complex path.
     */
    private static boolean doTypesMatch(KeyData keyData, CustomFieldType type) {
        return ((keyData instanceof CheckboxData && CustomFieldType.BOOLEAN.equals(type))
                || (keyData instanceof KeyValuePairData && CustomFieldType.STRING.equals(type))
                || (keyData instanceof TokenData && CustomFieldType.STRING.equals(type)));
    }

}
