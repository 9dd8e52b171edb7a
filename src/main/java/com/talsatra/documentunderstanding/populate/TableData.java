/*
 * Holds a table extracted from a page as rows of cell text, with a header row index and a map from
 * column names to fields. OcrResult creates instances from interpreted tables.
 * createTableDataWithHeaderIndexAndColumnMappings then gives a copy that carries a chosen header
 * index and mapping.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;
import com.appiancorp.type.cdt.ReconcileTableSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TableData extends KeyData {
    private final List<List<String>> rows; //inner list as an entire row of values
    private final Map<String, String> columnNameToFieldMapping;
    private final Integer tableHeaderIndex;
    /**
     * A mutable list that getSelectedTables hands out directly; each instance starts with its own
     * empty list.
     */
    private final List<ReconcileTableSelection> selectedTables;

    private TableData(String key, Integer page, Integer indexInPage, double confidence, AnnotationType keyType, AnnotationBoundingBox annotationBoundingBox, List<List<String>> rows, Integer tableHeaderIndex, Map<String, String> columnNameToFieldMapping) {
        super(key, page, indexInPage, confidence, keyType, annotationBoundingBox);
        this.tableHeaderIndex = tableHeaderIndex;
        this.rows = rows;
        this.columnNameToFieldMapping = columnNameToFieldMapping;
        this.selectedTables = new ArrayList<>();
    }

    public TableData(String key, Integer page, Integer indexInPage, double confidence, AnnotationType keyType, AnnotationBoundingBox annotationBoundingBox, List<List<String>> rows) {
        // Sets the header index to 0 and starts with an empty, mutable mapping.
        this(key, page, indexInPage, confidence, keyType, annotationBoundingBox, rows, 0, new HashMap<>());
    }

    @Override
    public List<List<String>> getExtractedValue() {
        return rows;
    }

    public Map<String, String> getColumnNameToFieldMapping() {
        return columnNameToFieldMapping;
    }

    public Integer getTableHeaderIndex() {
        return tableHeaderIndex;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public static TableData fromInterpretedTable(InterpretedTable table, int page, int indexInPage) {
        final List<List<String>> rows = buildRowsFromInterpretedTableRows(table);

        // Uses the hash code of the rows as the key, so tables with the same cell text in the same
        // layout get the same key.
        return new TableData(
                Integer.toString(rows.hashCode()),
                page,
                indexInPage,
                table.getConfidence(),
                AnnotationType.TABLE,
                AnnotationBoundingBox.fromInterpretedPoints(table.getAnnotation()),
                rows);
    }

    private static List<List<String>> buildRowsFromInterpretedTableRows(InterpretedTable table) {
        List<List<String>> rows = new ArrayList<>();
        // Adds one inner list per row, with the cells in order; the header-row flag is not carried
        // over.
        for (InterpretedRow row : table.getRows()) {
            rows.add(row.getCells().stream().map(InterpretedCell::getText).collect(Collectors.toList()));
        }
        return rows;
    }

    /**
     * Returns a new instance that shares this one's rows, key and position, with the type always
     * TABLE; its selected-tables list starts empty rather than copying this one's.
     */
    public TableData createTableDataWithHeaderIndexAndColumnMappings(int tableHeaderIndex, Map<String, String> columnNameToFieldMapping) {
        return new TableData(key, page, indexInPage, confidence, AnnotationType.TABLE, annotationBoundingBox, rows, tableHeaderIndex, columnNameToFieldMapping);
    }

    public List<ReconcileTableSelection> getSelectedTables() {
        return this.selectedTables;
    }
}
