/*
 * Counts how each reconciled table was mapped, per vendor, and records each count through the
 * static aggregated collector. Every value of every dictionary in tableEntries is read as a Record
 * holding "mappingType" and "tableSelectionType". The mapping type is checked first, and the table
 * selection type picks the metric only when the mapping type is neither AUTO_MAPPED nor
 * MANUALLY_ENTERED.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.talsatra.documentunderstanding.prediction.MappingType;
import com.talsatra.documentunderstanding.prediction.TableSelectionType;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.data.ImmutableDictionary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableMappingTypeMetricRecorder {
    /**
     * The vendor name goes into each key. For example, vendor V and AUTO_MAPPED give
     * documentExtraction.execution.reconcileDocExtraction.mapping.V.Table.automappedTable. An
     * empty list records nothing.
     */
    public void recordTableMetrics(List<ImmutableDictionary> tableEntries, String vendorName) {
        final Map<String, Integer> metricsWithCount = new HashMap<>();

        for (ImmutableDictionary tableEntry : tableEntries) {
            for (final String key : tableEntry.keys()) {
                // A value that is not a Record throws ClassCastException, and the two fields read
                // from it must be Strings or null.
                final com.appiancorp.core.data.Record entry = (com.appiancorp.core.data.Record) tableEntry.get(key).getValue();
                final String mappingType = (String) entry.get("mappingType");
                final String tableSelectionType = (String) entry.get("tableSelectionType");

                String metricKey = "";
                // The order of the branches decides the count. An AUTO_MAPPED table is counted as
                // automapped even if its selection type is MANUALLY_DRAWN, and tables matching no
                // branch are not counted.
                if (MappingType.AUTO_MAPPED.name().equals(mappingType)) {
                    metricKey = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.Table.automappedTable", vendorName);
                } else if (MappingType.MANUALLY_ENTERED.name().equals(mappingType)) {
                    metricKey = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.Table.manuallyFromEmptyTable", vendorName);
                } else if (TableSelectionType.MANUALLY_DRAWN.name().equals(tableSelectionType)) {
                    metricKey = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.Table.selectedWithTableBoundaryDrawing", vendorName);
                } else if (TableSelectionType.AUTO_EXTRACTED.name().equals(tableSelectionType)) {
                    metricKey = String.format("documentExtraction.execution.reconcileDocExtraction.mapping.%s.Table.selectedFromAutodetectedTable", vendorName);
                }

                if (!metricKey.isEmpty()) {
                    int count = metricsWithCount.getOrDefault(metricKey, 0);
                    metricsWithCount.put(metricKey, ++count);
                }
            }
        }
        metricsWithCount.forEach(ProductMetricsAggregatedDataCollector::recordDataWithCount);
    }

}
