/*
 * Classifies an inspected PDF; toString gives the metric name rather than the constant name, e.g.
 * FLAT_IMAGE prints as flatImage.
 */
package com.talsatra.documentunderstanding.pdf;

public enum PdfType {
    UNKNOWN("unknown"),
    FLAT_IMAGE("flatImage"),
    SEARCHABLE("searchable"),
    FILLABLE("fillable");

    private final String metricName;

    PdfType(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String toString() {
        return metricName;
    }
}
