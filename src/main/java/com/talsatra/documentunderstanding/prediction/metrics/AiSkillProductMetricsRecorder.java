/*
 * Chooses which recorder handles a reconciliation's product metrics by vendor name and passes the
 * same five lists through unchanged. Only the Custom Entity Extraction vendor name goes to the
 * custom recorder; every other name goes to the legacy one.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;

import java.util.List;

public class AiSkillProductMetricsRecorder {
  private final CustomEntityExtractionProductMetricsRecorder customEntityExtractionProductMetricsRecorder;
  private final LegacyAiSkillProductMetricsRecorder legacyAiSkillProductMetricsRecorder;

  public AiSkillProductMetricsRecorder(
      CustomEntityExtractionProductMetricsRecorder customEntityExtractionProductMetricsRecorder,
      LegacyAiSkillProductMetricsRecorder legacyAiSkillProductMetricsRecorder) {
    this.customEntityExtractionProductMetricsRecorder = customEntityExtractionProductMetricsRecorder;
    this.legacyAiSkillProductMetricsRecorder = legacyAiSkillProductMetricsRecorder;
  }

  public void recordReconcileMetrics(
      String vendorName,
      List<ImmutableDictionary> typeInfoFields,
      List<ReconciledPositionalEntry> kvpRecords,
      List<ReconciledPositionalEntry> snippetRecords,
      List<ImmutableDictionary> manualEntries,
      List<ImmutableDictionary> tableEntries) {
    // Calling equals on the constant's name, not on vendorName, means a null vendor name compares
    // false and goes to the legacy recorder instead of throwing.
    if (Vendor.CUSTOM_ENTITY_EXTRACTION.getVendorName().equals(vendorName)) {
      customEntityExtractionProductMetricsRecorder.recordReconcileMetrics(
          typeInfoFields, kvpRecords, snippetRecords, manualEntries, tableEntries);
    } else {
      legacyAiSkillProductMetricsRecorder.recordReconcileMetrics(
          typeInfoFields, kvpRecords, snippetRecords, manualEntries, tableEntries);
    }
  }
}
