/*
 * Counts reconciled entries by mapping type and records one aggregated metric per mapping type,
 * then hands the same inputs to the straight-through-processing recorder. Key-value and snippet
 * entries are counted together from their mapping type, and manual entries from their
 * "mappingType" dictionary value. The two count maps are merged by summing, each total goes to the
 * static collector, and only then does the delegate run.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.prediction.MappingType;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;
import com.google.common.base.CaseFormat;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LegacyAiSkillProductMetricsRecorder {
    /**
     * The %s is filled with the mapping type name converted from UPPER_UNDERSCORE to lowerCamel.
     * For example, SELECTED_FROM_DOCUMENT becomes
     * AISkill.docExtraction.reconcileDocExtraction.mapping.selectedFromDocumentCount.
     */
    private static final String LEGACY_AI_SKILL_METRIC_FORMAT = "AISkill.docExtraction.reconcileDocExtraction.mapping.%sCount";
    private static final String MANUAL_ENTRY_MAPPING_TYPE_KEY = "mappingType";

    private final StraightThroughProcessedProductMetricsRecorder straightThroughProcessedProductMetricsRecorder;

    public LegacyAiSkillProductMetricsRecorder(
            StraightThroughProcessedProductMetricsRecorder straightThroughProcessedProductMetricsRecorder
    ) {
        this.straightThroughProcessedProductMetricsRecorder = straightThroughProcessedProductMetricsRecorder;
    }

    /**
     * No list is null-checked here, so all five must be non-null. typeInfoFields and tableEntries
     * play no part in the mapping counts and are only forwarded.
     */
    public void recordReconcileMetrics(
            List<ImmutableDictionary> typeInfoFields,
            List<ReconciledPositionalEntry> kvpRecords,
            List<ReconciledPositionalEntry> snippetRecords,
            List<ImmutableDictionary> manualEntries,
            List<ImmutableDictionary> tableEntries
    ) {
        final Map<String, Long> positionalEntryCounts = getPositionalEntriesCounts(
                Stream.concat(kvpRecords.stream(), snippetRecords.stream())
        );
        final Map<String, Long> manualEntryCounts = getManualEntriesCounts(manualEntries);
        final Map<String, Long> metrics = sumEntryCounts(positionalEntryCounts, manualEntryCounts);
        // The mapping counts are recorded before the delegate runs, so they are already sent if
        // the straight-through check throws.
        metrics.forEach(ProductMetricsAggregatedDataCollector::recordDataWithCount);

        straightThroughProcessedProductMetricsRecorder.recordReconcileMetrics(
                typeInfoFields,
                kvpRecords,
                snippetRecords,
                manualEntries,
                tableEntries
        );
    }

    /**
     * Builds a new map from both inputs, and Long::sum resolves keys present in both. For example,
     * a key with 2 positional and 1 manual occurrence ends up as 3.
     */
    Map<String, Long> sumEntryCounts(
            Map<String, Long> positionalEntryCounts,
            Map<String, Long> manualEntryCounts
    ) {
        return Stream.concat(
                positionalEntryCounts.entrySet().stream(),
                manualEntryCounts.entrySet().stream()
        ).collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                Long::sum
        ));
    }

    /**
     * Each entry's mapping type is turned into its metric name and the names are counted. An empty
     * stream gives an empty map, and an unknown mapping type makes getMetricName throw, which
     * aborts the whole recording.
     */
    Map<String, Long> getPositionalEntriesCounts(Stream<ReconciledPositionalEntry> reconciledEntries) {
        return reconciledEntries.map(ReconciledPositionalEntry::getMappingType)
                .map(this::getMetricName)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }

    Map<String, Long> getManualEntriesCounts(List<ImmutableDictionary> manualMappings) {
        // The value is widened to Object before String.valueOf, so a non-string value is turned
        // into its text. A null value becomes "null", which can never name an enum constant, so
        // the lookup throws.
        return manualMappings.stream()
                .map(entry -> String.valueOf((Object) entry.get(MANUAL_ENTRY_MAPPING_TYPE_KEY).getValue()))
                .map(this::getMetricName)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }

    String getMetricName(String mappingTypeString) {
        // Enum.valueOf throws IllegalArgumentException for any name that does not match a constant
        // exactly, case included.
        final MappingType mappingType = MappingType.valueOf(mappingTypeString);
        return String.format(LEGACY_AI_SKILL_METRIC_FORMAT, CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, mappingType.name()));
    }
}
