/*
 * Holds one table row as its ordered cells and a header flag; TableData reads only the cell texts.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public class InterpretedRow {


    private final List<InterpretedCell> cells;
    private final boolean isHeaderRow;

    public InterpretedRow(List<InterpretedCell> cells, boolean isHeaderRow) {
        this.cells = cells;
        this.isHeaderRow = isHeaderRow;

    }

    public boolean isHeaderRow() {
        return isHeaderRow;
    }

    public List<InterpretedCell> getCells() {
        return cells;
    }
}
