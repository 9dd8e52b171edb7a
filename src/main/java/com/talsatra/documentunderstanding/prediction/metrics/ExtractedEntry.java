/*
 * Reduces a stored manual entry or a record to the field name and mapping type that the metrics
 * recorders count. The field name comes from cdtFieldName in the first case and from
 * parentCdtFieldName in the second.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.appiancorp.core.data.ImmutableDictionary;

/**
 * General class used to represent an entry type. This class is able to initialize from both an
 * ImmutableDictionary (representing a stored manual entry) or a Record.
 */
final class ExtractedEntry {
  private static final String MAPPING_TYPE_KEY = "mappingType";
  private static final String CDT_FIELD_NAME_KEY = "cdtFieldName";
  private static final String PARENT_CDT_FIELD_NAME_KEY = "parentCdtFieldName";

  private final String cdtFieldName;
  private final String mappingType;

  private ExtractedEntry(final String cdtFieldName, final String mappingType) {
    this.cdtFieldName = cdtFieldName;
    this.mappingType = mappingType;
  }

  static ExtractedEntry fromImmutableDictionary(final ImmutableDictionary mapEntry) {
    // Both values are cast to String, so a stored value of another type throws ClassCastException
    // here.
    final String cdtFieldName = (String) mapEntry.get(CDT_FIELD_NAME_KEY).getValue();
    final String mappingType = (String) mapEntry.get(MAPPING_TYPE_KEY).getValue();
    return new ExtractedEntry(cdtFieldName, mappingType);
  }

  static ExtractedEntry fromRecord(final com.appiancorp.core.data.Record recordEntry) {
    // For records the parent field name becomes cdtFieldName, so type lookups on the result use
    // the parent field.
    final String cdtFieldName = (String) recordEntry.get(PARENT_CDT_FIELD_NAME_KEY);
    final String mappingType = (String) recordEntry.get(MAPPING_TYPE_KEY);
    return new ExtractedEntry(cdtFieldName, mappingType);
  }

  String getCdtFieldName() {
    return this.cdtFieldName;
  }

  String getMappingType() {
    return this.mappingType;
  }
}
