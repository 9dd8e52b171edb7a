/*
 * Builds per-vendor, per-field-type counts of how each reconciled field was mapped, records them
 * through the static aggregated collector, and then passes table entries to the table recorder.
 * Key-value, snippet and manual entries all add into one shared counter map. Each entry's field
 * name is looked up in the type info list to find its type name, and entries whose field has no
 * type info are skipped. Null entry lists are skipped rather than failing, but typeInfoFields is
 * streamed for every entry and must be non-null whenever any entries are present.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.prediction.MappingType;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ReconcileProductMetricsRecorder {
    private final TableMappingTypeMetricRecorder tableMappingTypeMetricRecorder;

    public ReconcileProductMetricsRecorder(TableMappingTypeMetricRecorder tableMappingTypeMetricRecorder) {
        this.tableMappingTypeMetricRecorder = tableMappingTypeMetricRecorder;
    }

    /**
     * The counter map lives only for this call, so counts never carry over between calls. Field
     * metrics are flushed before the table recorder runs, and the table recorder keeps its own
     * separate counts.
     */
    public void recordReconcileMetrics(
            String vendorName,
            List<ImmutableDictionary> typeInfoFields,
            List<ReconciledPositionalEntry> kvpRecords,
            List<ReconciledPositionalEntry> snippetRecords,
            List<ImmutableDictionary> manualEntries,
            List<ImmutableDictionary> tableEntries
    ) {
        final Map<String, Integer> metricsWithCounter = new HashMap<>();

        if (kvpRecords != null) {
            iterateOverPositionalEntries(metricsWithCounter, typeInfoFields, kvpRecords, vendorName);
        }
        if (snippetRecords != null) {
            iterateOverPositionalEntries(metricsWithCounter, typeInfoFields, snippetRecords, vendorName);
        }
        if (manualEntries != null) {
            iterateOverManuallyEnteredEntries(metricsWithCounter, typeInfoFields, manualEntries, vendorName);
        }

        recordMetrics(metricsWithCounter);

        if (tableEntries != null) {
            tableMappingTypeMetricRecorder.recordTableMetrics(tableEntries, vendorName);
        }
    }

    /**
     * Key-value and snippet lists both add into the same map. A key-value entry and a snippet
     * entry with the same vendor, field type and mapping type therefore increment one counter.
     */
    private void iterateOverPositionalEntries(
            Map<String, Integer> metricsWithCounter,
            List<ImmutableDictionary> typeInfoFields,
            List<ReconciledPositionalEntry> reconciledEntries,
            final String vendorName
    ) {
        reconciledEntries.forEach(entry -> {
            final String cdtFieldName = entry.getCdtFieldName();
            final Optional<String> optionalFieldTypeName = getFieldType(typeInfoFields, cdtFieldName);

            optionalFieldTypeName.ifPresent(fieldType -> addEntry(metricsWithCounter, entry.getMappingType(), vendorName, fieldType));
        });
    }

    private void iterateOverManuallyEnteredEntries(
            Map<String, Integer> metricsWithCounter,
            List<ImmutableDictionary> typeInfoFields,
            List<ImmutableDictionary> manualMappings,
            String vendorName
    ) {
        manualMappings.forEach(entry -> {
            // Manual entries are dictionaries rather than typed entries, so the field name and
            // mapping type are read by key. The cast requires cdtFieldName to hold a String.
            final String fieldName = (String) entry.get("cdtFieldName").getValue();
            final Optional<String> optionalFieldTypeName = getFieldType(typeInfoFields, fieldName);
            final String mappingType = String.valueOf((Object) entry.get("mappingType").getValue());

            optionalFieldTypeName.ifPresent(fieldType -> addEntry(metricsWithCounter, mappingType, vendorName, fieldType));
        });
    }

    /**
     * Only the four mapping types below produce a metric, and any other value, null included,
     * leaves the name empty so the entry is not counted. For example, vendor V, field type Text
     * and AUTO_MAPPED give
     * documentExtraction.execution.reconcileDocExtraction.mapping.V.Text.automappedFieldCount.
     */
    private void addEntry(
            Map<String, Integer> metricsWithCounter, String mappingType, String vendorName, String fieldType
    ) {
        String metricName = "";
        if (MappingType.AUTO_MAPPED.name().equals(mappingType)) {
            metricName = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.%s.automappedFieldCount", vendorName, fieldType);
        } else if (MappingType.SELECTED_FROM_DOCUMENT.name().equals(mappingType)) {
            metricName = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.%s.selectedFromDocumentCount", vendorName, fieldType);
        } else if (MappingType.SELECTED_FROM_SNIPPING_TOOL.name().equals(mappingType)) {
            metricName = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.%s.selectedWithSnippingToolCount", vendorName, fieldType);
        } else if (MappingType.MANUALLY_ENTERED.name().equals(mappingType)) {
            metricName = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.%s.manuallyEnteredCount", vendorName, fieldType);
        }
        if (!metricName.isEmpty()) {
            // The first occurrence of a name starts from 0 and stores 1, and each later occurrence
            // increments the stored value.
            int counter = metricsWithCounter.getOrDefault(metricName, 0);
            metricsWithCounter.put(metricName, ++counter);
        }
    }

    private void recordMetrics(Map<String, Integer> metricsWithCounter) {
        metricsWithCounter.forEach(ProductMetricsAggregatedDataCollector::recordDataWithCount);
    }

    /**
     * Returns the typeName of the first type info entry whose name equals fieldName, and later
     * duplicates are ignored. fieldName must be non-null whenever typeInfoFields is non-empty,
     * because equals is called on it.
     */
    private Optional<String> getFieldType(List<ImmutableDictionary> typeInfoFields, String fieldName) {
        return typeInfoFields
                .stream()
                .filter(field -> fieldName.equals(field.get("name").getValue()))
                .map(field -> (String) field.get("typeName").getValue())
                .findFirst();
    }
}
