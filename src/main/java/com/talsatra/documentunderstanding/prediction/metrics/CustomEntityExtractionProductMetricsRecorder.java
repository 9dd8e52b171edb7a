/*
 * Counts Custom Entity Extraction text entries from one reconciliation and then passes the same
 * inputs to the straight-through-processing recorder. Positional KVP and snippet records are
 * counted under a metric name built from their mapping type. Manual entries are counted the same
 * way, but only when their field resolves to the TEXT type. The two count maps are summed together
 * before each name and total goes to the aggregated collector, and table entries are only
 * forwarded.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.populate.AnnotationType;
import com.talsatra.documentunderstanding.prediction.MappingType;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;
import com.google.common.base.CaseFormat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Records product metrics for Custom Entity Extraction reconciliations, counting text entries
 * per mapping type under the AISkill.docExtraction prefix.
 */
public class CustomEntityExtractionProductMetricsRecorder {
/**
 * The %s slot takes the mapping type converted from UPPER_UNDERSCORE to lowerCamel, so a mapping
 * type named FOO_BAR yields a metric ending in .Text.fooBarCount.
 */
private static final String CUSTOM_ENTITY_EXTRACTION_AI_SKILL_TEXT_METRIC_FORMAT =
      "AISkill.docExtraction.reconcileDocExtraction.mapping.CUSTOM_ENTITY_EXTRACTION.Text.%sCount";

  private final ProductMetricsAggregatedDataCollector productMetricsAggregatedDataCollector;
  private final StraightThroughProcessedProductMetricsRecorder straightThroughProcessedProductMetricsRecorder;

  public CustomEntityExtractionProductMetricsRecorder(
      ProductMetricsAggregatedDataCollector productMetricsAggregatedDataCollector,
      StraightThroughProcessedProductMetricsRecorder straightThroughProcessedProductMetricsRecorder) {
    this.productMetricsAggregatedDataCollector = productMetricsAggregatedDataCollector;
    this.straightThroughProcessedProductMetricsRecorder = straightThroughProcessedProductMetricsRecorder;
  }

  public void recordReconcileMetrics(
      List<ImmutableDictionary> typeInfoFields,
      List<ReconciledPositionalEntry> kvpRecords,
      List<ReconciledPositionalEntry> snippetRecords,
      List<ImmutableDictionary> manualEntries,
      List<ImmutableDictionary> tableEntries) {

    // The resolver is built fresh for each call and must be initialized from the type info fields
    // before the manual-entry filter asks it for field types.
    TypeInfoResolver typeInfoResolver = new TypeInfoResolver();
    typeInfoResolver.initializeFromTypeInfoFields(typeInfoFields);
    List<ExtractedEntry> manualEntriesList =
        manualEntries.stream()
            .map(ExtractedEntry::fromImmutableDictionary)
            .collect(Collectors.toList());

    final Map<String, Long> positionalEntryCounts =
        getPositionalEntriesCounts(Stream.concat(kvpRecords.stream(), snippetRecords.stream()));

    final Map<String, Long> manualEntryCounts =
        getManuallyEnteredEntriesCounts(typeInfoResolver, manualEntriesList);

    final Map<String, Long> metrics = sumEntryCounts(positionalEntryCounts, manualEntryCounts);
    // Empty inputs give an empty map, so no product metric is recorded, but the straight-through
    // recorder is still called.
    metrics.forEach(productMetricsAggregatedDataCollector::recordProductMetricsDataWithCount);

    straightThroughProcessedProductMetricsRecorder.recordReconcileMetrics(
        typeInfoFields, kvpRecords, snippetRecords, manualEntries, tableEntries);
  }

  private Map<String, Long> getPositionalEntriesCounts(
      Stream<ReconciledPositionalEntry> reconciledEntries) {
    // Only entries whose key type equals the KVP or TOKEN annotation type are counted; any other
    // key type, including null, is dropped before the mapping type is read.
    return reconciledEntries
        .filter(
            reconcileEntry ->
                AnnotationType.KVP.getType().equals(reconcileEntry.getKeyType())
                    || AnnotationType.TOKEN.getType().equals(reconcileEntry.getKeyType()))
        .map(this::getMetricName)
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
  }

  private Map<String, Long> getManuallyEnteredEntriesCounts(
      TypeInfoResolver typeInfoResolver, List<ExtractedEntry> manualMappings) {
    return manualMappings.stream()
        .filter(
            extractedEntry -> {
              final String cdtFieldName = extractedEntry.getCdtFieldName();
              final Optional<String> fieldTypeNameOptional =
                  typeInfoResolver.getFieldType(cdtFieldName);
              // An empty Optional, meaning no type was resolved for the field, and any type other
              // than TEXT both leave the entry out of the count.
              return fieldTypeNameOptional.filter(fieldTypeName -> TypeInfoResolver.ExtractedFieldType.TEXT.getTypeName().equals(fieldTypeName)).isPresent();
            })
        .map(this::getMetricNameForManualEntry)
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
  }

  private Map<String, Long> sumEntryCounts(
      Map<String, Long> positionalEntryCounts, Map<String, Long> manualEntryCounts) {
    // Each input map already has unique keys from groupingBy, so Long::sum runs only when a name
    // appears in both maps: {x=3} and {x=2, y=1} merge to {x=5, y=1}.
    return Stream.concat(positionalEntryCounts.entrySet().stream(), manualEntryCounts.entrySet().stream())
        .collect(
            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Long::sum));
  }

  private String getMetricName(ReconciledPositionalEntry reconciledPositionalEntry) {
    // Enum.valueOf throws IllegalArgumentException when the stored string is not a MappingType
    // constant name, and NullPointerException when it is null, which ends the whole recording
    // call.
    final MappingType mappingType =
        MappingType.valueOf(reconciledPositionalEntry.getMappingType());
    final String mappingTypeFormatted =
        CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, mappingType.name());

    return String.format(
        CUSTOM_ENTITY_EXTRACTION_AI_SKILL_TEXT_METRIC_FORMAT, mappingTypeFormatted);
  }

  private String getMetricNameForManualEntry(ExtractedEntry extractedEntry) {
    // The manual mapping type is formatted without going through MappingType, and String.valueOf
    // turns a null into the text null before the case conversion.
    String mappingType = String.valueOf(extractedEntry.getMappingType());
    String mappingTypeFormatted = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, mappingType);
    return String.format(
        CUSTOM_ENTITY_EXTRACTION_AI_SKILL_TEXT_METRIC_FORMAT, mappingTypeFormatted);
  }
}
