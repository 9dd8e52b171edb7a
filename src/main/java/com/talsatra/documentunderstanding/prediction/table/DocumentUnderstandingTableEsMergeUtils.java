/*
 * Merges a table that continues onto later pages into one table. Tables on later pages are grouped
 * by page, with the groups visited in the order their pages first appear in the map's values. In
 * each group, the first table whose header row matches and whose left edge and width match within
 * tolerance has its rows below the header appended to the target. Each merged table, and the
 * target first, is recorded as a selection. Merging stops at the first page group with no match.
 */
package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.TableData;
import com.appiancorp.core.expr.portable.cdt.ReconcileHeaderRowSelectionMode;
import com.appiancorp.type.cdt.ObjectFactory;
import com.appiancorp.type.cdt.ReconcileTableSelection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.search.spell.JaroWinklerDistance;

public final class DocumentUnderstandingTableEsMergeUtils {
    /**
     * Absolute tolerance on box coordinates: left edges 0.10 and 0.14 differ by 0.04 and match,
     * while widths 0.80 and 0.86 differ by 0.06 and do not.
     */
    private static final double TABLE_DIMENSIONS_TOLERANCE = 0.05;
    /**
     * Minimum Jaro-Winkler similarity, where 1 means identical, for two header cells to count as
     * the same.
     */
    private static final float HEADERS_MATCHING_TOLERANCE = 0.8f;
    private static final JaroWinklerDistance JARO_WINKLER_DISTANCE = new JaroWinklerDistance();

    private DocumentUnderstandingTableEsMergeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Mutates tableToMerge's rows and selected tables; the merged tables stay in allTables as they
     * were.
     */
    public static void mergeTablesInFollowingPages(final TableData tableToMerge, final Map<String, TableData> allTables) {
        // Only tables on pages strictly after the target's page are candidates; the LinkedHashMap
        // keeps groups in first-encounter order.
        final Map<Integer, List<TableData>> tablesInEachFollowingPage = allTables.values().stream()
            .filter(tableData -> tableData.getPage() > tableToMerge.getPage())
            .collect(Collectors.groupingBy(KeyData::getPage, LinkedHashMap::new, Collectors.toList()));

        // Record the table itself as the first selection of the merged result
        tableToMerge.getSelectedTables().add(createTableSelection(tableToMerge));

        for (List<TableData> tables : tablesInEachFollowingPage.values()) {
            boolean isTableMerged = false;
            for (TableData table : tables) {
                // Only the first matching table on a page is merged; other tables on that page are
                // ignored.
                if (compareTableHeaders(tableToMerge, table) && compareTablePositionAndDimensions(tableToMerge, table)) {
                    mergeTables(table, tableToMerge);
                    isTableMerged = true;
                    // Record each merged table as a selection of the merged result
                    tableToMerge.getSelectedTables().add(createTableSelection(table));
                    break;
                }
            }
            // A page with no continuation ends the merge, so a table on page 5 is never merged if
            // page 4 had no match.
            if(!isTableMerged) {
                break;
            }
        }
    }

    private static ReconcileTableSelection createTableSelection(final TableData table) {
        final ReconcileTableSelection selection = ObjectFactory.createReconcileTableSelection();
        selection.setTableId(String.valueOf(table.getIndexInPage()));
        selection.setPage(table.getPage());
        // The stored header index is zero-based but the selection is one-based: index 0 becomes 1,
        // and a missing index also gives 1.
        selection.setHeaderRowId(table.getTableHeaderIndex() == null ? 1 : table.getTableHeaderIndex() + 1);
        selection.setHeaderRowSelectionMode(ReconcileHeaderRowSelectionMode.COLUMNS);
        selection.setManualTableAnnotation(null);
        return selection;
    }

    private static boolean compareTableHeaders(final TableData table1, final TableData table2) {
        final Integer table1HeaderIndex = table1.getTableHeaderIndex();
        final Integer table2HeaderIndex = table2.getTableHeaderIndex();

        // Without a header row on both tables there is nothing to compare, so they never merge.
        if (table1HeaderIndex == null || table2HeaderIndex == null) {
            return false;
        }

        final List<String> table1Headers = table1.getRows().get(table1HeaderIndex);
        final List<String> table2Headers = table2.getRows().get(table2HeaderIndex);

        // Tables with different column counts never match.
        if (table1Headers.size() != table2Headers.size()) {
            return false;
        }

        // Cells are compared pairwise by position after trimming and lowercasing, so "Amount "
        // equals "amount"; otherwise the similarity must reach the tolerance for every column.
        return IntStream.range(0, table1Headers.size())
            .mapToObj(index -> Pair.of(table1Headers.get(index).strip().toLowerCase(), table2Headers.get(index).strip().toLowerCase()))
            .allMatch(headers -> headers.getLeft().equals(headers.getRight())
                || JARO_WINKLER_DISTANCE.getDistance(headers.getLeft(), headers.getRight()) >= HEADERS_MATCHING_TOLERANCE
            );
    }

    private static boolean compareTablePositionAndDimensions(final TableData table1, final TableData table2) {
        // Width is right edge minus left edge; vertical position is not compared, as continued
        // tables sit at different heights on their pages.
        final double table1Width = table1.getAnnotationBoundingBox().getBottomRight().getX() - table1.getAnnotationBoundingBox().getTopLeft().getX();
        final double table2Width = table2.getAnnotationBoundingBox().getBottomRight().getX() - table2.getAnnotationBoundingBox().getTopLeft().getX();

        return equalWithTolerance(table1.getAnnotationBoundingBox().getTopLeft().getX(), table2.getAnnotationBoundingBox().getTopLeft().getX())
            && equalWithTolerance(table1Width, table2Width);
    }

    private static boolean equalWithTolerance(double value1, double value2) {
        return Math.abs(value1 - value2) < TABLE_DIMENSIONS_TOLERANCE;
    }

    /**
     * Requires a non-null header index on source; it is only called after compareTableHeaders has
     * ensured that.
     */
    private static void mergeTables(final TableData source, final TableData destination) {
        // Skips the header and any rows above it: with header index 1 and rows 0 to 4, rows 2, 3
        // and 4 are appended in order.
        IntStream.range(0, source.getRows().size())
            .filter(index -> index > source.getTableHeaderIndex())
            .mapToObj(source.getRows()::get)
            .forEach(row -> destination.getRows().add(row));
    }
}
