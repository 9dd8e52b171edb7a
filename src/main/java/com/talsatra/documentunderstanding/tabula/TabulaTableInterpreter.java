/*
 * Turns a Tabula table into an InterpretedTable whose cell borders are fractions of the page width
 * and height. Rows and columns with no cell of positive area are dropped first. Three border lists
 * are then seeded from the table's top-left corner, refined cell by cell, and closed with its
 * bottom-right corner. These lists are mutable state shared by the helpers, so setLastBorders must
 * run after the loop. The lists and kept cells go to the generator, and the outer corners become
 * four points.
 */
package com.talsatra.documentunderstanding.tabula;

import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedRow;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import technology.tabula.RectangularTextContainer;
import technology.tabula.Table;

public class TabulaTableInterpreter {
  /**
   * Builds the interpreted rows from the border lists and the kept cells.
   */
  private final InterpretedRowsGenerator interpretedRowsGenerator;

  public TabulaTableInterpreter(InterpretedRowsGenerator interpretedRowsGenerator) {
    this.interpretedRowsGenerator = interpretedRowsGenerator;
  }

  /**
   * Every coordinate is divided by pageWidth or pageHeight, so a zero page size gives infinite or
   * NaN borders.
   */
  public InterpretedTable getInterpretedTables(
      Table tabulaTable, double pageHeight, double pageWidth) {
    // A row survives if at least one of its cells has positive area, so rows made only of empty
    // cells are dropped.
    List<List<RectangularTextContainer>> populatedRows =
        tabulaTable.getRows().stream()
            .filter(row -> row.stream().anyMatch(cell -> cell.getArea() > 0))
            .collect(Collectors.toList());

    // Assumes each kept row holds at least getColCount cells, since row.get(colIndex) is called
    // for every column index.
    List<Integer> populatedColumns =
        IntStream.range(0, tabulaTable.getColCount())
            .filter(
                colIndex ->
                    populatedRows.stream().anyMatch(row -> row.get(colIndex).getArea() > 0))
            .boxed()
            .collect(Collectors.toList());

    // Keeps only the surviving column indices, so later cell indices are positions among kept
    // columns. With columns 0, 1 and 2 where column 1 is empty, old column 2 becomes index 1.
    List<List<RectangularTextContainer>> populatedRowsAndCols =
        populatedRows.stream()
            .map(
                row ->
                    IntStream.range(0, row.size())
                        .filter(populatedColumns::contains)
                        .mapToObj(row::get)
                        .collect(Collectors.toList()))
            .collect(Collectors.toList());

    //initialize the lists of border coordinates
    int verticalBorderSeparatorCount = populatedRowsAndCols.size() > 0 ? populatedRowsAndCols.get(0).size() + 1 : 1;
    // One more border than rows or columns: three rows give four y values. With no rows, each list
    // has a single entry.
    int horizontalBorderSeparatorCount = populatedRowsAndCols.size() + 1;
    // Left borders start at MAX_VALUE and right borders at zero, so the first real edge wins in
    // Math.min or Math.max.
    List<Double> cellLeftBordersX = new ArrayList<>(Collections.nCopies(verticalBorderSeparatorCount, Double.MAX_VALUE));
    List<Double> cellRightBordersX = new ArrayList<>(Collections.nCopies(verticalBorderSeparatorCount, 0D));
    List<Double> cellBordersY = new ArrayList<>(Collections.nCopies(horizontalBorderSeparatorCount, 0D));

    setFirstBorders(tabulaTable, pageHeight, pageWidth, cellLeftBordersX, cellRightBordersX, cellBordersY);

    for (int rowIndex = 0; rowIndex < populatedRowsAndCols.size(); rowIndex++) {
      // For the last row both maxima stay zero. The border written for it is later overwritten by
      // setLastBorders.
      double maxCurrentCellBottomY = 0;
      double maxBelowCellTopY = 0;

      List<RectangularTextContainer> row = populatedRowsAndCols.get(rowIndex);
      for (int cellIndex = 0; cellIndex < row.size(); cellIndex++) {
        populateLeftAndRightBorders(pageWidth, cellLeftBordersX, cellRightBordersX, row, cellIndex);

        //update current row's bottom and next row's top
        RectangularTextContainer currentCell = row.get(cellIndex);
        // Reads the same cell index in the next row, which assumes every kept row has the same
        // number of kept cells.
        boolean isLastRow = rowIndex == populatedRowsAndCols.size() - 1;
        if (!isLastRow) {
          RectangularTextContainer bottomCell = populatedRowsAndCols.get(rowIndex + 1).get(cellIndex);
          double currentCellBottomY = currentCell.getMaxY() / pageHeight;
          double belowCellTopY = bottomCell.getMinY() / pageHeight;
          // With current bottoms of 0.30 and 0.32 and next-row tops of 0.34 and 0.35, the maxima
          // are 0.32 and 0.35, and the border between the rows becomes 0.335.
          maxCurrentCellBottomY = Math.max(maxCurrentCellBottomY, currentCellBottomY);
          maxBelowCellTopY = Math.max(maxBelowCellTopY, belowCellTopY);
        }
      }

      //bottom border of the current row is the average of the max current cell bottom and the below cell's top
      cellBordersY.set(rowIndex + 1, (maxCurrentCellBottomY + maxBelowCellTopY) / 2D);
    }

    // This must follow the loop, because the loop writes the last y entry and may write the last x
    // entries.
    setLastBorders(tabulaTable, pageHeight, pageWidth, cellLeftBordersX, cellRightBordersX, cellBordersY);

    List<InterpretedRow> interpretedRows =
        interpretedRowsGenerator.generateInterpretedRows(
            cellLeftBordersX, cellRightBordersX, cellBordersY, populatedRowsAndCols);
    List<InterpretedPoint> tableInterpretedPoints =
        createTablePoints(cellLeftBordersX, cellRightBordersX, cellBordersY);
    return new InterpretedTable(interpretedRows, 1.0, tableInterpretedPoints);
  }

  /**
   * Both x lists get the table's left edge at index 0, so the first column shares one outer
   * border.
   */
  private void setFirstBorders(
      Table tabulaTable,
      double pageHeight,
      double pageWidth,
      List<Double> cellLeftBordersX,
      List<Double> cellRightBordersX,
      List<Double> cellTopBordersY) {
    cellLeftBordersX.set(0, tabulaTable.getMinX() / pageWidth);
    cellRightBordersX.set(0, tabulaTable.getMinX() / pageWidth);
    cellTopBordersY.set(0, tabulaTable.getMinY() / pageHeight);
  }

  /**
   * Widens the border between this cell and the next one. The border is stored at the next
   * column's index.
   */
  private void populateLeftAndRightBorders(
      double pageWidth,
      List<Double> cellLeftBordersX,
      List<Double> cellRightBordersX,
      List<RectangularTextContainer> row,
      int cellIndex) {
    //update right border of current cell and left border of next cell
    int cellCountInRow = row.size();
    boolean isLastColumn = cellIndex == cellCountInRow - 1;
    RectangularTextContainer currentCell = row.get(cellIndex);
    if (!isLastColumn) {
      int nextColumnIndex = cellIndex + 1;
      RectangularTextContainer nextCell = row.get(nextColumnIndex);

      // Only a next cell with positive area moves the border, so empty cells leave earlier values
      // in place.
      if (nextCell.getArea() > 0) {

        //right border of the current cell can be correct. As good as we can get it
        double maxRightX = cellRightBordersX.get(nextColumnIndex);
        double currentCellRightX = currentCell.getMaxX() / pageWidth;
        // Keeps the rightmost right edge seen for this column across all rows.
        cellRightBordersX.set(nextColumnIndex, Math.max(maxRightX, currentCellRightX));

        //left border of the next cell can be correct if it's padded from the left. As good as we can get it
        double minLeftX = cellLeftBordersX.get(nextColumnIndex);
        double nextCellLeftX = nextCell.getMinX() / pageWidth;
        // Keeps the leftmost left edge seen for the next column across all rows.
        cellLeftBordersX.set(nextColumnIndex, Math.min(minLeftX, nextCellLeftX));
      }
    }
  }

  /**
   * The table's right and bottom edges replace whatever the loop left in the last entries.
   */
  private void setLastBorders(
      Table tabulaTable,
      double pageHeight,
      double pageWidth,
      List<Double> cellLeftBordersX,
      List<Double> cellRightBordersX,
      List<Double> cellBordersY) {
    cellLeftBordersX.set(cellLeftBordersX.size() - 1, tabulaTable.getMaxX() / pageWidth);
    cellRightBordersX.set(cellRightBordersX.size() - 1, tabulaTable.getMaxX() / pageWidth);
    cellBordersY.set(cellBordersY.size() - 1, tabulaTable.getMaxY() / pageHeight);
  }

  /**
   * The points are ordered top-left, top-right, bottom-left, bottom-right, built from the
   * outermost border entries.
   */
  private List<InterpretedPoint> createTablePoints(
      List<Double> cellLeftBordersX,
      List<Double> cellRightBordersX,
      List<Double> cellBordersY) {
    double bottomRowY = cellBordersY.get(cellBordersY.size() - 1);
    double topRowY = cellBordersY.get(0);
    double leftColX = cellLeftBordersX.get(0);
    double rightColX = cellRightBordersX.get(cellRightBordersX.size() - 1);
    return ImmutableList.of(
        new InterpretedPoint(leftColX, topRowY),
        new InterpretedPoint(rightColX, topRowY),
        new InterpretedPoint(leftColX, bottomRowY),
        new InterpretedPoint(rightColX, bottomRowY));
  }
}
