/*
 * Builds a record value of a given custom data type from extracted document data keyed by field
 * name. apply asks getFieldValues for one value per instance property, in property order, then
 * wraps them in a Record of the type looked up by the same id. Only string and boolean properties
 * are filled, plus list-of-record properties when the table-learning toggle is on.
 * getNestedCDTFields expands list-of-record fields from table data into rows of strings. Each
 * completed call to getFieldValues also records per-type and mapping counts as product metrics.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.portable.string.Strings;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.collect.Iterables;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CdtValueMappingApplier {
    private static final Logger LOG = Logger.getLogger(CdtValueMappingApplier.class);
    private final ExtendedDataTypeProvider dataTypeProvider;
    private static final String EMPTY_STRING = "";
    /**
     * Prefix that marks a column whose header was empty. Any mapping key starting with it is
     * treated as the empty column name when matching table headers.
     */
    static final String EMPTY_HEADER_PLACEHOLDER_NAME = "_EmptyHeaderName_";
    private final DocumentExtractionFeatureToggles featureToggles;

    public CdtValueMappingApplier(ExtendedDataTypeProvider dataTypeProvider, DocumentExtractionFeatureToggles featureToggles){
        this.dataTypeProvider = dataTypeProvider;
        this.featureToggles = featureToggles;
    }

    /**
     * The field-value array is positional, so it lines up with the instance properties that the
     * provider returns for the same type id.
     */
    public Value<?> apply(final Map<String, Collection<KeyData>> fieldNamesToKeyDataCollection, final Long cdtTypeId) {
        Object[] fieldValues = getFieldValues(fieldNamesToKeyDataCollection, cdtTypeId);
        Type<Object> cdtType = Type.getType(cdtTypeId);
        Record record = new Record(cdtType, fieldValues);
        return cdtType.valueOf(record);
    }

    Object[] getFieldValues(final Map<String, Collection<KeyData>> fieldNamesToKeyDataCollection, final Long cdtTypeId) {
        Datatype type = dataTypeProvider.getType(cdtTypeId);
        NamedTypedValue[] properties = type.getInstanceProperties();
        final Object[] fieldValues = new Object[properties.length];
        // Counters for the metrics emitted at the end; they are incremented in place and held in
        // the map per type id.
        final Map<Long, AtomicInteger> typeCounts = new HashMap<>();
        final AtomicInteger supportedMappedCount = new AtomicInteger();
        final AtomicInteger supportedEmptyCount = new AtomicInteger();
        final AtomicInteger unsupportedCount = new AtomicInteger();
        final AtomicInteger supportedCount = new AtomicInteger();

        for (int i = 0; i < properties.length; i++) {
            final NamedTypedValue field = properties[i];
            // A nameless property aborts the whole mapping before any value is returned, because
            // names are the lookup keys into the extracted data.
            if (field.getName() == null || field.getName().isEmpty()) {
                throw new IllegalArgumentException("Property name is null or empty");
            }
            // Every property is counted by its instance type id, whether or not it is mappable.
            typeCounts.computeIfAbsent(field.getInstanceType(), k -> new AtomicInteger()).getAndIncrement();
            Datatype fieldType = this.dataTypeProvider.getType(field.getInstanceType());
            if (isMappableField(fieldType)) {
                // A present key counts as auto-mapped even when the branches below end up storing
                // null. An absent key leaves the slot null and counts as unmapped.
                if (fieldNamesToKeyDataCollection.containsKey(field.getName())) {
                    final Collection<KeyData> keyData = fieldNamesToKeyDataCollection.get(field.getName());

                    Object extractedValue;

                    if (keyData.isEmpty()) {
                        extractedValue = null;
                    } else if (isListOfRecordType(fieldType) && keyData.size() == 1) {
                        final KeyData onlyElement = Iterables.getOnlyElement(keyData);
                        if (onlyElement instanceof TableData) {
                            TableData tableData = (TableData) onlyElement;
                            Datatype elementType = this.dataTypeProvider.getType(fieldType.getTypeof());
                            extractedValue = getNestedCDTFields(elementType, tableData);
                        } else {
                            LOG.error(String.format("Field %s type was a list of record type, but the prediction was not a TableData",
                                    field.getName()));
                            extractedValue = null;
                        }
                    } else if (keyData.size() == 1
                            && doTypesMatch(Iterables.getOnlyElement(keyData), field.getInstanceType())) {
                            // A single prediction is used as is only when its kind fits the field:
                            // a checkbox for a boolean field, or a key-value pair or token for a
                            // string field.
                            extractedValue = Iterables.getOnlyElement(keyData).getExtractedValue();
                    } else if (TalsatraTypeLong.STRING.equals(fieldType.getId()) && keyData.size() > 1) {
                        extractedValue = keyData.stream()
                                        .map(data -> data.getExtractedValue().toString())
                                        .collect(Collectors.joining(" "));
                    } else {
                        extractedValue = null;
                    }
                    fieldValues[i] = extractedValue;
                    supportedMappedCount.getAndIncrement();
                } else {
                    supportedEmptyCount.getAndIncrement();
                }
                supportedCount.getAndIncrement();
            } else {
                unsupportedCount.getAndIncrement();
            }
        }
        // Metrics are recorded only when every property has a name, because the throw above exits
        // before this point.
        logMetrics(typeCounts, supportedMappedCount, supportedEmptyCount, unsupportedCount, supportedCount);

        return fieldValues;
    }

    /**
     * Turns table rows into one String array per data row, ordered by the element type's
     * properties. Each property is matched to a column through the table's column-to-field mapping
     * and the header row.
     */
    private String[][] getNestedCDTFields(Datatype type, TableData tableData) {
        final NamedTypedValue[] instanceProperties = type.getInstanceProperties();
        final List<List<String>> rows = tableData.getExtractedValue();
        final Map<String, String> columnMappings = tableData.getColumnNameToFieldMapping();

        if (columnMappings == null || rows == null || rows.isEmpty()) {
            // With no mapping or no rows the result is an empty array, unlike the null returned
            // later when every data row is empty.
            return new String[0][instanceProperties.length];
        }

        // Inverts the column-to-field mapping into field-to-column. If two columns map to the same
        // field, Collectors.toMap throws IllegalStateException.
        Map<String, String> cdtFieldToColumnName = columnMappings.entrySet().stream()
                .map(mapping -> {
                    //Column names carrying the empty-header placeholder are mapped back to an empty column name.
                    if (mapping.getKey().startsWith(EMPTY_HEADER_PLACEHOLDER_NAME)) {
                        return new AbstractMap.SimpleEntry<String, String>(EMPTY_STRING, mapping.getValue());
                    } else {
                        return mapping;
                    }
                })
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // The header row supplies the column positions. If a header name repeats, the later
        // position wins because put overwrites the earlier one.
        final List<String> tableSignature = tableData.getRows().get(tableData.getTableHeaderIndex());
        final Map<String, Integer> columnNameToNumber = new HashMap<>();
        for (int i = 0; i < tableSignature.size(); i++) {
            String columnName = tableSignature.get(i);
            columnNameToNumber.put(columnName, i);
        }

        // Rows up to and including the header index are skipped. With 5 rows and header index 1,
        // the data rows are 2 to 4 and the array holds 3 entries.
        final int firstDataRowIndex = tableData.getTableHeaderIndex() + 1;
        final String[][] fields = new String[rows.size() - firstDataRowIndex][instanceProperties.length];
        for (int rowNumber = firstDataRowIndex; rowNumber < rows.size(); rowNumber++) {
            final List<String> row = rows.get(rowNumber);
            final String[] cdtFields = new String[instanceProperties.length];
            boolean rowIsEmpty = true;
            for (int propertyNumber = 0; propertyNumber < instanceProperties.length; propertyNumber++) {
                final String fieldName = instanceProperties[propertyNumber].getName();
                final Long fieldType = instanceProperties[propertyNumber].getInstanceType();
                // Only string properties read a cell; properties of other types stay null in every
                // row.
                if (TalsatraTypeLong.STRING.equals(fieldType)) {
                    Optional<String> cellValue = getCellValue(cdtFieldToColumnName, columnNameToNumber, fieldName, row);
                    cdtFields[propertyNumber] = cellValue.orElse(null);
                    if (rowIsEmpty && cellValue.isPresent()) {
                        rowIsEmpty = false;
                    }
                } else {
                    cdtFields[propertyNumber] = null;
                }
            }
            // A row with no non-empty string cell is stored as null so that the filter below drops
            // it.
            fields[rowNumber - firstDataRowIndex] = rowIsEmpty ? null : cdtFields;
        }

        // Remove empty rows.
        final String[][] fieldsWithoutNullRows = Arrays.stream(fields)
                .filter(Objects::nonNull)
                .toArray(String[][]::new);

        // When every data row was empty the method returns null, which leaves the field itself
        // null.
        return fieldsWithoutNullRows.length == 0 ? null : fieldsWithoutNullRows;
    }

    /**
     * A cell counts only if the field has a mapped column that appears in the header row, and the
     * row's cell at that position is neither null nor empty.
     */
    private Optional<String> getCellValue(Map<String, String> cdtFieldToColumnName, Map<String, Integer> columnNameToNumber,
            String fieldName, List<String> row) {
        boolean mappingExistsAndIsInHeaders = cdtFieldToColumnName.containsKey(fieldName) &&
                columnNameToNumber.containsKey(cdtFieldToColumnName.get(fieldName));
        if (mappingExistsAndIsInHeaders) {
            int columnNumber = columnNameToNumber.get(cdtFieldToColumnName.get(fieldName));
            String value = row.get(columnNumber);
            if (!Strings.isNullOrEmpty(value)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * Decides which fields count as supported. List-of-record fields qualify only while table
     * learning is enabled.
     */
    private boolean isMappableField(Datatype fieldType) {
        return TalsatraTypeLong.STRING.equals(fieldType.getId()) ||
                TalsatraTypeLong.BOOLEAN.equals(fieldType.getId()) ||
                (featureToggles.isTableLearningEnabled() && isListOfRecordType(fieldType));
    }

    private boolean isListOfRecordType(Datatype fieldType) {
        // A list type counts only when its element type is a record type.
        return fieldType.isListType() && dataTypeProvider.getType(fieldType.getTypeof()).isRecordType();
    }

    private void logMetrics(Map<Long, AtomicInteger> typeCounts, AtomicInteger supportedMappedCount, AtomicInteger supportedEmptyCount, AtomicInteger unsupportedCount, AtomicInteger supportedCount) {
        // Each field type id gets its own metric name, formed by appending the id to a common
        // prefix.
        typeCounts.forEach((key, value) -> ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.cdtFieldType.countTypeNumber." + key, value.get()));
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.cdtFieldType.supported.autoMappedCount", supportedMappedCount.get());
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.cdtFieldType.supported.unmappedCount", supportedEmptyCount.get());
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.cdtFieldType.supportedCount", supportedCount.get());
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.cdtFieldType.unsupportedCount", unsupportedCount.get());
        // A started event is recorded on each call, alongside the counts.
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.started");
    }

    private boolean doTypesMatch(KeyData keyData, Long type) {
        return (keyData instanceof CheckboxData && TalsatraTypeLong.BOOLEAN.equals(type))
                || (keyData instanceof KeyValuePairData && TalsatraTypeLong.STRING.equals(type))
                || (keyData instanceof TokenData && TalsatraTypeLong.STRING.equals(type));
    }
}
