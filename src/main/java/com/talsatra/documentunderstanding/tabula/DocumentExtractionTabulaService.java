package com.talsatra.documentunderstanding.tabula;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.appiancorp.type.cdt.value.ReconcileAnnotation;
import com.appiancorp.type.cdt.value.ReconcileCoordinates;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import technology.tabula.Table;

public class DocumentExtractionTabulaService {

  private static final double INTERPRETED_TABLE_BOUNDS_BUFFER = 0.01;

  private final TabulaExtractor tabulaExtractor;
  private final TabulaTableInterpreter tabulaTableInterpreter;

  public DocumentExtractionTabulaService(
          TabulaExtractor tabulaExtractor,
          TabulaTableInterpreter tabulaTableInterpreter) {
    this.tabulaExtractor = tabulaExtractor;
    this.tabulaTableInterpreter = tabulaTableInterpreter;
  }

  /**
   * Extracts a Tabula table from the given document at the given page using the given table annotation
   *
   * @param documentId            the Talsatra document ID
   * @param pageNumber            the page number
   * @param manualTableAnnotation the bounding box of the location of the table
   * @param ocrResult             the OCR result holding the page dimensions and text
   * @return the extracted table converted to an interpreted table
   * @throws DocExtractionGenericException if the document cannot be loaded or no single table can be extracted
   */
  public InterpretedTable extractTable(Integer documentId,
                                       Integer pageNumber,
                                       ReconcileAnnotation manualTableAnnotation,
                                       OcrResult ocrResult)
          throws DocExtractionGenericException {
    InterpretedPage interpretedPage = ocrResult.getPages().get(pageNumber);
    Table tabulaTable = tabulaExtractor.extractTable(documentId, pageNumber, manualTableAnnotation, ocrResult);
    double pageWidth = interpretedPage.getPageWidth();
    double pageHeight = interpretedPage.getPageHeight();
    return tabulaTableInterpreter.getInterpretedTables(tabulaTable, pageHeight, pageWidth);
  }

  /**
   * Re-extracts every table of the given OcrResult with Tabula, using each table's bounds (widened by a small
   * buffer) as the table area. Any exception seen while processing a table is ignored and that table becomes null.
   *
   * @param documentId    the Talsatra document ID
   * @param ocrResult     the OcrResult with information about the document to use when searching for tables
   * @return an OcrResult whose pages hold the Tabula tables
   */
  public OcrResult extractTabulaTablesFromInterpreted(Integer documentId, OcrResult ocrResult) {
    Map<Integer, InterpretedPage> tabulaOcrResultPages = ocrResult.getPages();
    for (Map.Entry<Integer, InterpretedPage> entry : tabulaOcrResultPages.entrySet()) {
      Integer pageNumber = entry.getKey();
      InterpretedPage interpretedPage = entry.getValue();
      InterpretedPage.InterpretedPageBuilder tabulaInterpretedPageBuilder = interpretedPage.builderFromExisting();
      tabulaInterpretedPageBuilder.setTables(interpretedPage.getTables().stream()
              .map(interpretedTable -> {
                double minX = interpretedTable.getAnnotation().stream()
                        .map(XYCoordinate::getX)
                        .min(Comparator.naturalOrder())
                        .orElse(0D);
                double maxX = interpretedTable.getAnnotation().stream()
                        .map(XYCoordinate::getX)
                        .max(Comparator.naturalOrder())
                        .orElse(1D);
                double minY = interpretedTable.getAnnotation().stream()
                        .map(XYCoordinate::getY)
                        .min(Comparator.naturalOrder())
                        .orElse(0D);
                double maxY = interpretedTable.getAnnotation().stream()
                        .map(XYCoordinate::getY)
                        .max(Comparator.naturalOrder())
                        .orElse(1D);

                // Widen the table bounds by the buffer, clamped to the page
                ReconcileAnnotation manualTableAnnotation = new ReconcileAnnotation();
                ReconcileCoordinates topLeft = new ReconcileCoordinates();
                topLeft.setxValue(Math.max(minX - INTERPRETED_TABLE_BOUNDS_BUFFER, 0D));
                topLeft.setyValue(Math.max(minY - INTERPRETED_TABLE_BOUNDS_BUFFER, 0D));
                ReconcileCoordinates bottomRight = new ReconcileCoordinates();
                bottomRight.setxValue(Math.min(maxX + INTERPRETED_TABLE_BOUNDS_BUFFER, 1D));
                bottomRight.setyValue(Math.min(maxY + INTERPRETED_TABLE_BOUNDS_BUFFER, 1D));
                manualTableAnnotation.setTopLeft(topLeft);
                manualTableAnnotation.setBottomRight(bottomRight);

                // It might be fine if we can't process this table, it could have some extra exception,
                // we still want output if we can get some
                try {
                  return extractTable(documentId, pageNumber, manualTableAnnotation, ocrResult);
                } catch (Throwable t) {
                }
                return null;
              })
              .collect(Collectors.toList())
      );
      tabulaOcrResultPages.put(pageNumber, tabulaInterpretedPageBuilder.build());
    }
    return new OcrResult(tabulaOcrResultPages);
  }

}
