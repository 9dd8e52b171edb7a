package com.talsatra.documentunderstanding.tabula;

import com.talsatra.documentunderstanding.populate.InterpretedCell;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedRow;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import technology.tabula.RectangularTextContainer;

public class InterpretedRowsGenerator {

	public List<InterpretedRow> generateInterpretedRows(List<Double> cellLeftBordersX, List<Double> cellRightBordersX, 
			List<Double> cellBordersY, List<List<RectangularTextContainer>> rows) {
		List<InterpretedRow> interpretedRows = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			List<RectangularTextContainer> row = rows.get(rowIndex);
			List<InterpretedCell> interpretedCells = new ArrayList<>();
			for (int cellIndex = 0; cellIndex < row.size(); cellIndex++) {
				InterpretedCell interpretedCell = convertTabulaCellToInterpretedCell(cellLeftBordersX, cellRightBordersX, 
						cellBordersY, row, rowIndex, cellIndex);
				interpretedCells.add(interpretedCell);
			}
			// TODO - have some logic to determine if the row is a header row.
			InterpretedRow interpretedRow = new InterpretedRow(interpretedCells, false);
			interpretedRows.add(interpretedRow);
		}
		return interpretedRows;
  }
	
	/**
	 * Convert a tabula cell to an interpreted cell.<br>
	 * If we tried to find each cell's right and bottom borders, we wouldn't get good results because the cells will 
	 * not be visually bounded on all 4 sides to create a rectangle. This is especially evident when the table rows are 
	 * not separated by borders.<br><br>
	 * For example, suppose we have table cells C<i>ij</i> where i is the row index and j is the column index as follows: <br>
	 * 
	 * &nbsp;|&nbsp;|&nbsp;|&nbsp;
	 * ---|---|---
	 * stuff | stuff | C<sub>01</sub>
	 * C<sub>10</sub> | stuff | stuff
	 * C<sub>20</sub> | stuff | C<sub>21</sub>
	 * <br>
	 * Here "stuff" could either stand for a cell with strings above the two dashes or a blank space. Cells with blank 
	 * space need to exist to separate cells left and right of a cell that has multiple lines of text where these cells 
	 * might have multiple lines of text.<br>
	 * When trying to determine the right and bottom boundaries of cell C<sub>00</sub>, we'd use the left borders of 
	 * cell C<sub>01</sub> and the top border of cell C<sub>10</sub>, respectively. We use similar rules to calculate
	 * the boundaries for every cell that exists. Note that for the last column which has no offset, our top-right corner
	 * x value might end up being super far to the right of the page in order to calculate the center of the top-right 
	 * corner of that cell.
	 */
	private InterpretedCell convertTabulaCellToInterpretedCell(List<Double> cellLeftBordersX, List<Double> cellRightBordersX,
			List<Double> cellBordersY, List<RectangularTextContainer> row, int rowIndex, int cellIndex) {
		// Bounding box classes being used is [0, 1]
		double currentCellLeftXValue = (cellLeftBordersX.get(cellIndex));
		double currentCellRightXValue = (cellRightBordersX.get(cellIndex));
		double currentCellTopValue = (cellBordersY.get(rowIndex));
		double currentCellBottomValue = (cellBordersY.get(rowIndex + 1));
		double nextColumnLeftXValue = (cellLeftBordersX.get(cellIndex + 1));
		double nextColumnRightXValue = (cellRightBordersX.get(cellIndex + 1));
		InterpretedPoint topLeft = new InterpretedPoint(average(currentCellLeftXValue, currentCellRightXValue), currentCellTopValue);
		InterpretedPoint topRight = new InterpretedPoint(average(nextColumnLeftXValue, nextColumnRightXValue), currentCellTopValue);
		InterpretedPoint bottomLeft = new InterpretedPoint(average(currentCellLeftXValue, currentCellRightXValue), currentCellBottomValue);
		InterpretedPoint bottomRight = new InterpretedPoint(average(nextColumnLeftXValue, nextColumnRightXValue), currentCellBottomValue);
		List<InterpretedPoint> interpretedPoints = ImmutableList.of(topLeft, topRight, bottomLeft, bottomRight);
		return new InterpretedCell(-1, -1, -1, -1, row.get(cellIndex).getText(), interpretedPoints);
	}
	
	private double average(double point1, double point2) {
		return (point1 + point2) / 2.0;
	}
	
}
