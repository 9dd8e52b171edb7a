/*
 * Turns one extracted table into a list of records of a custom datatype, one record per data row
 * after the header. The table's column-to-field mapping is inverted, and each string field is
 * located in the header row by its header text. Each following row is then read into a
 * field-to-value map. Rows whose every value is null are dropped.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps extracted tables to lists of custom data type records.
 */
public class CustomDatatypeListMapper {

    /**
     * Any header key starting with this prefix is treated as a column with an empty header,
     * whatever suffix follows.
     */
    private static final String EMPTY_HEADER_PLACEHOLDER_NAME = "_EmptyHeaderName_";
    private static final String EMPTY_STRING = "";

    /**
     * Example: mappings {"Name"→"name", "_EmptyHeaderName_1"→"amount"} invert to name→"Name" and
     * amount→"". With header ["", "Name", ""], name maps to column 1 and amount to column 2. The
     * row ["x", "Bob", " "] then gives {name: "Bob", amount: null}. Two headers mapped to the same
     * field name make the toMap inversion throw IllegalStateException.
     */
    public List<Map<CustomField, Object>> map(CustomDatatype customDatatype, TableData tableData) {
        List<List<String>> rows = tableData.getExtractedValue();
        Map<String, String> columnMappings = tableData.getColumnNameToFieldMapping();
        Integer headerIndex = tableData.getTableHeaderIndex();

        List<Map<CustomField, Object>> emptyList = Collections.emptyList();
        // Any missing input, or a table with no rows, yields an empty list rather than an error.
        if (columnMappings == null || rows == null || rows.isEmpty() || headerIndex == null) {
            return emptyList;
        }

        // invert the column mapping: field name to header name, with placeholder headers turned into empty ones
        Map<String, String> fieldNameToHeaderName = columnMappings.entrySet()
                .stream()
                .map(CustomDatatypeListMapper::fixEmptyHeaders)
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // The header row is read through getRows while data rows come from getExtractedValue;
        // headerIndex must be a valid index into getRows.
        List<String> headerRow = tableData.getRows().get(headerIndex);
        Map<CustomField, Integer> fieldToColumnIndex = customDatatype.getFields().stream()
                // only string fields are mapped to columns
                .filter(field -> CustomFieldType.STRING.equals(field.getType()))
                .filter(field -> fieldNameToHeaderName.containsKey(field.getName()))
                .filter(field -> headerRow.contains(fieldNameToHeaderName.get(field.getName())))
                // use the last column with a matching header
                .collect(Collectors.toMap(Function.identity(), field -> headerRow.lastIndexOf(fieldNameToHeaderName.get(field.getName()))));

        // skip rows up to and including the header
        return rows.stream()
                .skip(headerIndex + 1L)
                .map(row -> mapRow(customDatatype, fieldToColumnIndex, row))
                .filter(CustomDatatypeListMapper::isMapNonNull)
                .collect(Collectors.toList());
    }

    /**
     * Only the key (the header text) is replaced; the field name it maps to is kept.
     */
    private static Map.Entry<String, String> fixEmptyHeaders(Map.Entry<String, String> header) {
        if (header.getKey().startsWith(EMPTY_HEADER_PLACEHOLDER_NAME)) {
            return new AbstractMap.SimpleEntry<>(EMPTY_STRING, header.getValue());
        }
        return header;
    }

    /**
     * Every field of the datatype gets an entry, in datatype order; non-string or unmatched fields
     * get null.
     */
    private static Map<CustomField, Object> mapRow(
            CustomDatatype customDatatype,
            Map<CustomField, Integer> fieldToColumnIndex,
            List<String> row
    ) {
        Map<CustomField, Object> rowMapping = new LinkedHashMap<>();
        for (CustomField field : customDatatype.getFields()) {
            // Blank cells become null. A row shorter than a field's column index makes row.get
            // throw IndexOutOfBoundsException.
            String cellValue = Optional.ofNullable(field)
                    .filter(fieldToColumnIndex::containsKey)
                    .map(fieldToColumnIndex::get)
                    .map(row::get)
                    .filter(StringUtils::isNotBlank)
                    .orElse(null);
            rowMapping.put(field, cellValue);
        }
        return rowMapping;
    }

    /**
     * Drops records where all fields are null, such as a fully blank row.
     */
    private static boolean isMapNonNull(Map<?, ?> map) {
        if (map == null) {
            return false;
        }
        return map.values().stream().anyMatch(Objects::nonNull);
    }
}
