/*
 * Decides, for one reconciliation, whether text, checkbox and table fields came through without
 * user intervention. It records a straight-through-processed metric for each category that did,
 * plus one for all fields together. Type info is loaded into a fresh TypeInfoResolver, and manual
 * and table dictionaries are converted to ExtractedEntry lists. Three boolean checks are computed
 * from these before any metric is recorded. A category metric is recorded only if the type info
 * contains fields of that category, while the all-fields metric needs only the three checks to
 * pass.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.populate.AnnotationType;
import com.talsatra.documentunderstanding.prediction.MappingType;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StraightThroughProcessedProductMetricsRecorder {
    /**
     * Filled with one of the StraightThroughProcessedMetricValues. For example, TEXT gives
     * AISkill.docExtraction.reconcileDocExtraction.Text.straightThroughProcessed.
     */
    private static final String STRAIGHT_THROUGH_PROCESSED_METRIC_FORMAT = "AISkill.docExtraction.reconcileDocExtraction.%s.straightThroughProcessed";
    private final ProductMetricsAggregatedDataCollector productMetricsAggregatedDataCollector;

    public StraightThroughProcessedProductMetricsRecorder(
            ProductMetricsAggregatedDataCollector productMetricsAggregatedDataCollector
    ) {
        this.productMetricsAggregatedDataCollector = productMetricsAggregatedDataCollector;
    }

    public void recordReconcileMetrics(
            List<ImmutableDictionary> typeInfoFields,
            List<ReconciledPositionalEntry> kvpRecords,
            List<ReconciledPositionalEntry> snippetRecords,
            List<ImmutableDictionary> manualEntries,
            List<ImmutableDictionary> tableEntries
    ) {
        // A new resolver per call keeps one document's type info out of the next. It must be
        // initialized before the checks below query it.
        final TypeInfoResolver typeInfoResolver = new TypeInfoResolver();
        typeInfoResolver.initializeFromTypeInfoFields(typeInfoFields);

        final List<ExtractedEntry> manualEntriesList = getManualEntriesList(manualEntries);
        final List<ExtractedEntry> tableEntriesList = getTableEntriesList(tableEntries);

        final boolean areTextFieldsStraightThroughProcessed = areTextFieldsStraightThroughProcessed(typeInfoResolver, kvpRecords, snippetRecords, manualEntriesList);
        final boolean areCheckboxFieldsStraightThroughProcessed = areCheckboxFieldsStraightThroughProcessed(typeInfoResolver, kvpRecords, snippetRecords, manualEntriesList);
        final boolean areTableFieldsStraightThroughProcessed = areTableFieldsStraightThroughProcessed(tableEntriesList);

        // The all-fields metric skips containsFieldsOfType. A document with no checkbox fields
        // still counts as all-fields straight-through when the text and table checks pass.
        if (areTextFieldsStraightThroughProcessed && areCheckboxFieldsStraightThroughProcessed && areTableFieldsStraightThroughProcessed) {
            productMetricsAggregatedDataCollector.recordProductMetric(String.format(STRAIGHT_THROUGH_PROCESSED_METRIC_FORMAT, StraightThroughProcessedMetricValues.ALL_FIELDS.getMetricValue()));
        }

        if (areTextFieldsStraightThroughProcessed && typeInfoResolver.containsFieldsOfType(TypeInfoResolver.ExtractedFieldType.TEXT)) {
            productMetricsAggregatedDataCollector.recordProductMetric(String.format(STRAIGHT_THROUGH_PROCESSED_METRIC_FORMAT, StraightThroughProcessedMetricValues.TEXT.getMetricValue()));
        }

        if (areCheckboxFieldsStraightThroughProcessed && typeInfoResolver.containsFieldsOfType(TypeInfoResolver.ExtractedFieldType.CHECKBOX)) {
            productMetricsAggregatedDataCollector.recordProductMetric(String.format(STRAIGHT_THROUGH_PROCESSED_METRIC_FORMAT, StraightThroughProcessedMetricValues.CHECKBOX.getMetricValue()));
        }

        if (areTableFieldsStraightThroughProcessed && typeInfoResolver.containsFieldsOfType(TypeInfoResolver.ExtractedFieldType.TABLE)) {
            productMetricsAggregatedDataCollector.recordProductMetric(String.format(STRAIGHT_THROUGH_PROCESSED_METRIC_FORMAT, StraightThroughProcessedMetricValues.TABLE.getMetricValue()));
        }
    }

    private static List<ExtractedEntry> getManualEntriesList(List<ImmutableDictionary> manualEntries) {
        return manualEntries.stream()
                .map(ExtractedEntry::fromImmutableDictionary)
                .collect(Collectors.toList());
    }

    /**
     * Only the first dictionary in tableEntries is read, and each of its values is cast to a
     * Record and converted. An empty list yields an empty result, which makes the table check
     * pass.
     */
    private static List<ExtractedEntry> getTableEntriesList(List<ImmutableDictionary> tableEntries) {
        List<ExtractedEntry> tableEntriesList = new ArrayList<>();

        if (!tableEntries.isEmpty()) {
            tableEntriesList = tableEntries.get(0).values().stream()
                    .map(tableEntryValue -> (com.appiancorp.core.data.Record) tableEntryValue.getValue())
                    .map(ExtractedEntry::fromRecord)
                    .collect(Collectors.toList());
        }

        return tableEntriesList;
    }

    private boolean areTextFieldsStraightThroughProcessed(
            TypeInfoResolver typeInfoResolver,
            List<ReconciledPositionalEntry> kvpRecords,
            List<ReconciledPositionalEntry> snippetRecords,
            List<ExtractedEntry> manualEntries
    ) {
        // Text fields fail when any KVP- or TOKEN-keyed positional entry was selected from the
        // document or with the snipping tool. Auto-mapped entries never cause a failure.
        final boolean containsSelectedFromMappingTypeFields = Stream.concat(kvpRecords.stream(), snippetRecords.stream())
                .filter(entry -> AnnotationType.KVP.getType().equals(entry.getKeyType()) || AnnotationType.TOKEN.getType().equals(entry.getKeyType()))
                .anyMatch(entry -> MappingType.SELECTED_FROM_DOCUMENT.name().equals(entry.getMappingType()) ||
                        MappingType.SELECTED_FROM_SNIPPING_TOOL.name().equals(entry.getMappingType()));

        final boolean containsManualEntries = anyManualEntriesOfType(TypeInfoResolver.ExtractedFieldType.TEXT, typeInfoResolver, manualEntries);

        // True only when neither a manual entry on a text field nor a user selection was found.
        // With all lists empty this is true.
        return !(containsManualEntries || containsSelectedFromMappingTypeFields);
    }

    private boolean areCheckboxFieldsStraightThroughProcessed(
            TypeInfoResolver typeInfoResolver,
            List<ReconciledPositionalEntry> kvpRecords,
            List<ReconciledPositionalEntry> snippetRecords,
            List<ExtractedEntry> manualEntries
    ) {
        // The rule is the same as for text, but only CHECKBOX-keyed positional entries count, and
        // manual entries count only on fields resolved to the checkbox type name.
        final boolean containsSelectedFromMappingTypeFields = Stream.concat(kvpRecords.stream(), snippetRecords.stream())
                .filter(entry -> AnnotationType.CHECKBOX.getType().equals(entry.getKeyType()))
                .anyMatch(entry -> MappingType.SELECTED_FROM_DOCUMENT.name().equals(entry.getMappingType()) ||
                        MappingType.SELECTED_FROM_SNIPPING_TOOL.name().equals(entry.getMappingType()));

        final boolean containsManualEntries = anyManualEntriesOfType(TypeInfoResolver.ExtractedFieldType.CHECKBOX, typeInfoResolver, manualEntries);

        return !(containsManualEntries || containsSelectedFromMappingTypeFields);
    }

    /**
     * Passes when no table entry is MANUALLY_ENTERED or SELECTED_FROM_DOCUMENT, and an empty list
     * passes. Each entry flat-maps to the whole list, which repeats every mapping type once per
     * entry but gives the same result as checking each entry once.
     */
    private static boolean areTableFieldsStraightThroughProcessed(List<ExtractedEntry> tableEntries) {
        return tableEntries.stream()
                .flatMap(tableEntry -> tableEntries.stream())
                .map(ExtractedEntry::getMappingType)
                .noneMatch(mappingType -> MappingType.MANUALLY_ENTERED.name().equals(mappingType) || MappingType.SELECTED_FROM_DOCUMENT.name().equals(mappingType));
    }

    /**
     * A manual entry matches when its field name resolves through the type info to the given
     * category's type name. Entries whose field has no type info never match.
     */
    private boolean anyManualEntriesOfType(
            TypeInfoResolver.ExtractedFieldType extractedFieldType,
            TypeInfoResolver typeInfoResolver,
            List<ExtractedEntry> manualEntries
    ) {
        return manualEntries.stream().anyMatch(entry -> {
            final Optional<String> fieldType = typeInfoResolver.getFieldType(entry.getCdtFieldName());
            return fieldType.filter(extractedFieldType.getTypeName()::equals).isPresent();
        });
    }

    /**
     * Each value is the segment placed into STRAIGHT_THROUGH_PROCESSED_METRIC_FORMAT. Note that
     * allFields is lowerCamel while the category names are capitalised.
     */
    private enum StraightThroughProcessedMetricValues {
        ALL_FIELDS("allFields"),
        TEXT("Text"),
        CHECKBOX("Checkbox"),
        TABLE("Table");

        private final String metricValue;

        StraightThroughProcessedMetricValues(String metricValue) {
            this.metricValue = metricValue;
        }

        public String getMetricValue() {
            return this.metricValue;
        }
    }
}
