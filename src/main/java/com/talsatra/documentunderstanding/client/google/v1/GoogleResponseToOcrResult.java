/*
 * Turns the raw JSON result documents returned by Google's document service into one OcrResult
 * keyed by page number. interpretDocuments reads each document through the content service
 * adapter, parses it with Gson in interpretJson, and asks the validator whether the accumulated
 * size passed its threshold before converting it. interpretGoogleResponse then walks each page,
 * and per-page helpers build key-value pairs, checkboxes, tables, lines, grouped tokens,
 * orientation and size. All element text is cut out of the response's one shared text string by
 * index ranges in getStringFromTextSegments, and elements lacking the anchors or polygons they
 * need are skipped rather than failing the job.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.Status;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.BoundingPoly;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Cell;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.DetectedBreak;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Dimension;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Field;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.FieldHelper;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.GoogleVisionResponse;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Layout;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Line;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Orientation;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Page;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Point;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Row;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Table;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.TextSegment;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Token;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.populate.InterpretedCell;
import com.talsatra.documentunderstanding.populate.InterpretedCheckbox;
import com.talsatra.documentunderstanding.populate.InterpretedDocKeyValuePair;
import com.talsatra.documentunderstanding.populate.InterpretedLine;
import com.talsatra.documentunderstanding.populate.InterpretedOrientation;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedRow;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.talsatra.documentunderstanding.populate.InterpretedToken;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Downloads the contents of the raw result documents through the content
 * service and converts them into an
 * {@link OcrResult}.
 */
public class GoogleResponseToOcrResult implements DocumentUnderstandingResponseToOcrResult {

  private static final Logger LOG = Logger.getLogger(GoogleResponseToOcrResult.class);

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final V1ResultsValidator v1ResultsValidator;
  /**
   * Used here only for cleanSpaces on extracted text; token grouping in getInterpretedTokens uses
   * its own fresh builder so grouped state never carries over between pages.
   */
  private final GoogleInterpretedTokenBuilder interpretedTokenBuilder;

  public GoogleResponseToOcrResult(DocumentUnderstandingContentServiceAdapter contentServiceAdapter, V1ResultsValidator v1ResultsValidator) {
    this.contentServiceAdapter = contentServiceAdapter;
    this.v1ResultsValidator = v1ResultsValidator;
    this.interpretedTokenBuilder = new GoogleInterpretedTokenBuilder();
  }

  @Override
  public OcrResult interpretDocuments(List<Document> rawDocuments) throws DocExtractionException, IOException {
    final Map<Integer, InterpretedPage> returnMap = new HashMap<>();

    // Shared across loop iterations so the validator can accumulate size over all documents read
    // so far, not just the current one.
    RawResultsSize rawResultsSize = new RawResultsSize();
    // Go through each JSON document
    for (Document rawResultDocument : rawDocuments) {
      Long rawResultsDocId = rawResultDocument.getId();
      GoogleVisionResponse rawResponse;
      // The stream is closed by try-with-resources as soon as parsing finishes, before validation
      // and conversion run on the parsed object.
      try (InputStream rawResponseStream = contentServiceAdapter.getDocumentInputStream(rawResultsDocId)) {
        rawResponse = interpretJson(rawResultsDocId, rawResponseStream);
      }
      // When this returns true the loop breaks before converting the current document, so its
      // pages and those of all later documents are left out while earlier pages are kept.
      boolean hasExceededSizeThreshold = v1ResultsValidator.doRawResultsExceedThreshold(rawResultsSize, rawResultsDocId, rawResponse);
      if (hasExceededSizeThreshold) {
        break;
      }
      Map<Integer, InterpretedPage> interpretedResults = interpretGoogleResponse(rawResponse);
      // Pages are keyed by their page number, so a later document carrying the same page number
      // replaces the earlier entry.
      returnMap.putAll(interpretedResults);
    }

    // Logged once after the loop over the full input list, including when the loop ended early on
    // the threshold.
    v1ResultsValidator.logRawResultMetrics(rawResultsSize, rawDocuments);

    // Empty when every document held no usable text or pages, or when the very first document
    // already passed the size threshold.
    if (returnMap.isEmpty()) { // something went wrong with document interpretation and no results were found
      String errorMessage = "Failing job since no interpreted entities found for raw result ids: " +
          rawDocuments.stream().map(doc -> doc.getId().toString()).collect(Collectors.joining(", "));
      LOG.error(errorMessage);
      throw new DocExtractionGenericException(errorMessage);
    }

    return new OcrResult(returnMap);
  }

  /**
   * Returns the parsed response only when it is non-null and carries no error status; every
   * failure is logged with the document id and rethrown as DocExtractionGenericException.
   */
  private GoogleVisionResponse interpretJson(Long docId, InputStream rawResponseStream) throws DocExtractionGenericException {
    InputStreamReader rawResponseReader = new InputStreamReader(rawResponseStream, StandardCharsets.UTF_8);
    JsonReader jsonReader;
    try {
      jsonReader = new JsonReader(rawResponseReader);
    } catch (JsonSyntaxException e) {
      LOG.error("Failed to parse the result doc (" + docId + ") downloaded from Google into a JsonObject", e);
      throw new DocExtractionGenericException();
    }

    try {
      // Gson returns null when the stream holds no JSON value, which is why the null check
      // follows.
      GoogleVisionResponse response = new Gson().fromJson(jsonReader, GoogleVisionResponse.class);
      if (response == null) {
        LOG.error("Doc (" + docId + ") downloaded from Google was empty");
        throw new DocExtractionGenericException();
      }
      Status error = response.getError();

      // A reported error status fails the document even if it also contains pages.
      if (error != null) {
        String errorMessage = error.getMessage();
        LOG.error("Doc (" + docId + ") downloaded from Google reported an error: " + errorMessage);
        throw new DocExtractionGenericException();
      }

      return response;
    } catch (JsonSyntaxException e) {
      LOG.error("Failed to convert the result doc (" + docId + ") downloaded from Google from a JsonObject into a GoogleVisionResponse", e);
      throw new DocExtractionGenericException();
    }
  }

  /**
   * Returns an empty map, contributing nothing to the merged result, when either the shard text or
   * its page list is missing, because every element's text is sliced out of that shard text.
   */
  private Map<Integer, InterpretedPage> interpretGoogleResponse(
      GoogleVisionResponse googleVisionResponse
  ) {
    Map<Integer, InterpretedPage> documentPagesForCurrentResponseShard = new HashMap<>();

    String shardPageText = googleVisionResponse.getText();
    List<Page> documentPagesInShard = googleVisionResponse.getPages();

    if (shardPageText == null || documentPagesInShard == null) {
      return documentPagesForCurrentResponseShard;
    }

    for (Page documentPage : documentPagesInShard) {
      int documentPageNumber = documentPage.getPageNumber();
      // The whole shard text is passed along since text segment indices count from the start of
      // the shard, not from the start of the page.
      InterpretedPage documentInterpretedPage = getInterpretedDocumentPageFromPageShard(shardPageText, documentPage);
      documentPagesForCurrentResponseShard.put(documentPageNumber, documentInterpretedPage);
    }

    return documentPagesForCurrentResponseShard;
  }

  /**
   * Splits the page's form fields into key-value pairs and checkboxes, builds the remaining
   * element lists, and sizes the page from its dimension converted to points.
   */
  private InterpretedPage getInterpretedDocumentPageFromPageShard(String batchPageText, Page pageFromShard) {
    List<Field> pageFields = pageFromShard.getFormFields();
    List<Table> pageTables = pageFromShard.getTables();
    Layout pageLayout = pageFromShard.getLayout();
    Dimension pageDimension = pageFromShard.getDimension();

    // A page missing any of these four still gets an entry, built with the builder's defaults and
    // no elements.
    if (pageFields == null || pageTables == null || pageLayout == null || pageDimension == null) {
      return InterpretedPage.builder().build();
    } else {
      // A field with no value type is treated as a key-value pair, one with a recognised checkbox
      // value type as a checkbox, and a field with any other value type is dropped from both
      // lists.
      List<Field> kvpFields = pageFields.stream().filter(field -> field.getValueType() == null).collect(Collectors.toList());
      List<Field> checkboxFields =
          pageFields.stream().filter(field -> CheckboxValueType.isValidCheckboxValueType(field.getValueType())).collect(Collectors.toList());
      List<InterpretedDocKeyValuePair> kvps = getInterpretedKeyValuePairs(batchPageText, kvpFields);
      List<InterpretedCheckbox> checkboxes = getInterpretedCheckboxes(batchPageText, checkboxFields);
      List<InterpretedTable> tables = getInterpretedTables(batchPageText, pageTables);
      List<InterpretedLine> lines = getInterpretedLines(batchPageText, pageFromShard.getLines());
      List<InterpretedToken> tokens = getInterpretedTokens(batchPageText, pageFromShard.getTokens());
      InterpretedOrientation orientation = getInterpretedOrientation(pageLayout);
      // Width and height are handed to the page builder only after conversion to points, not in
      // the raw units of the response.
      Dimension dimensionInPoints = DimensionConverter.convertToPoints(pageDimension);

      return InterpretedPage.builder(dimensionInPoints.getWidth(), dimensionInPoints.getHeight())
          .setKeyValuePairs(kvps)
          .setCheckboxes(checkboxes)
          .setTables(tables)
          .setLines(lines)
          .setTokens(tokens)
          .setOrientation(orientation)
          .build();
    }
  }

  /**
   * Keeps only fields whose key and value both have text segments and normalized bounding
   * vertices; the key text is trimmed while the value text goes through cleanSpaces.
   */
  private List<InterpretedDocKeyValuePair> getInterpretedKeyValuePairs(String batchPageText, List<Field> fields) {
    List<InterpretedDocKeyValuePair> keyValuePairs = new ArrayList<>();

    for (Field field : fields) {
      FieldHelper key = field.getFieldName();
      FieldHelper value = field.getFieldValue();

      if (key == null || key.getTextAnchor() == null || value == null || value.getTextAnchor() == null ||
          key.getTextAnchor().getTextSegments() == null || value.getTextAnchor().getTextSegments() == null) {
        continue;
      }

      String keyString = getStringFromTextSegments(batchPageText, key.getTextAnchor().getTextSegments()).trim();
      String valueString = interpretedTokenBuilder.cleanSpaces(getStringFromTextSegments(batchPageText, value.getTextAnchor().getTextSegments()));
      // The pair's confidence comes from the value side only; the key's confidence is not used.
      double valueConfidence = value.getConfidence();

      BoundingPoly keyBoundingPoly = key.getBoundingPoly();
      BoundingPoly valueBoundingPoly = value.getBoundingPoly();

      if (keyBoundingPoly == null || valueBoundingPoly == null || keyBoundingPoly.getNormalizedVertices() == null ||
          value.getBoundingPoly().getNormalizedVertices() == null){
        continue;
      }

      InterpretedDocKeyValuePair interpretedDocKeyValuePair = new InterpretedDocKeyValuePair.InterpretedDocKeyValuePairBuilder()
          .setKeyText(keyString)
          .setValueText(valueString)
          .setConfidence(valueConfidence)
          .setKeyAnnotation(getAnnotationByBoundingPoly(keyBoundingPoly))
          .setValueAnnotation(getAnnotationByBoundingPoly(valueBoundingPoly))
          .setKeyValueAnnotation(getKeyValueAnnotationByBoundingPoly(Stream
          .concat(keyBoundingPoly.getNormalizedVertices().stream(), valueBoundingPoly.getNormalizedVertices().stream())
          .collect(Collectors.toList())))
          .build();

      keyValuePairs.add(interpretedDocKeyValuePair);
    }
    return keyValuePairs;
  }

  /**
   * Each checkbox needs label text and a value field, but the value field needs no text anchor,
   * since its state comes from the field's value type.
   */
  private List<InterpretedCheckbox> getInterpretedCheckboxes(String batchPageText, List<Field> fields) {
    List<InterpretedCheckbox> checkboxes = new ArrayList<>();

    for (Field field : fields) {
      FieldHelper checkboxLabelField = field.getFieldName();
      FieldHelper checkboxValueField = field.getFieldValue();
      String valueType = field.getValueType();

      // Ensure there is a checkbox label and a checkbox value
      if (checkboxLabelField == null || checkboxLabelField.getTextAnchor() == null ||
          checkboxLabelField.getTextAnchor().getTextSegments() == null || checkboxValueField == null){
        continue;
      }

      String checkboxLabel = getStringFromTextSegments(batchPageText, checkboxLabelField.getTextAnchor().getTextSegments()).trim();
      // Only the exact filled type string gives true, so an unfilled or any other recognised
      // checkbox type gives false.
      boolean checkboxValue = CheckboxValueType.FILLED_CHECKBOX.getValueType().equals(valueType); // FILLED_CHECKBOX = True, any other type = False
      // Confidence is read from the value field, not from the label.
      double confidence = checkboxValueField.getConfidence();

      BoundingPoly checkboxLabelBoundingPoly = checkboxLabelField.getBoundingPoly();
      BoundingPoly checkboxValueBoundingPoly = checkboxValueField.getBoundingPoly();

      if (checkboxLabelBoundingPoly == null || checkboxValueBoundingPoly == null ||
          checkboxLabelBoundingPoly.getNormalizedVertices()  == null || checkboxValueBoundingPoly.getNormalizedVertices() == null){
        continue;
      }

      checkboxes.add(new InterpretedCheckbox(
          checkboxLabel,
          checkboxValue,
          confidence,
          getAnnotationByBoundingPoly(checkboxLabelBoundingPoly),
          getAnnotationByBoundingPoly(checkboxValueBoundingPoly)
      ));
    }

    return checkboxes;
  }

  /**
   * Concatenates the substring [start, end) of the shared text for each segment, with no
   * separator; segments with a negative index or start after end are skipped. For example, on
   * "Total: 42\n" the segments (0,5) and (7,9) give "Total" and "42", joined as "Total42".
   */
  private String getStringFromTextSegments(String batchPageText, List<TextSegment> textSegments) {
    StringBuilder returnString = new StringBuilder();
    for (TextSegment textSegment : textSegments) {
      if (textSegment.getStartIndex() <= textSegment.getEndIndex() && textSegment.getStartIndex() >= 0 && textSegment.getEndIndex() >= 0) {
        returnString.append(batchPageText.subSequence(textSegment.getStartIndex(), textSegment.getEndIndex()));
      }
    }
    return returnString.toString();
  }

  /**
   * Maps each normalized vertex, in its given order, to one InterpretedPoint with the same x and
   * y.
   */
  private List<InterpretedPoint> getAnnotationByBoundingPoly(BoundingPoly boundingPoly) {
    return boundingPoly.getNormalizedVertices().stream()
        .map(vertex -> new InterpretedPoint(vertex.getX(), vertex.getY()))
        .collect(Collectors.toList());
  }

  /**
   * Builds the axis-aligned bounding rectangle of all points in the order (minX,maxY),
   * (maxX,maxY), (maxX,minY), (minX,minY). For example, key x 0.1 to 0.3 and value x 0.35 to 0.6,
   * with y from 0.2 to 0.26, give (0.1,0.26), (0.6,0.26), (0.6,0.2), (0.1,0.2); an empty list
   * gives four points at (0,0).
   */
  private List<InterpretedPoint> getKeyValueAnnotationByBoundingPoly(List<Point> allPoints) {
    final List<InterpretedPoint> rectangle = new ArrayList<>();

    final double minX, maxX, minY, maxY;

    minX = allPoints.stream().mapToDouble(Point::getX).min().orElse(0.0);
    maxX = allPoints.stream().mapToDouble(Point::getX).max().orElse(0.0);
    minY = allPoints.stream().mapToDouble(Point::getY).min().orElse(0.0);
    maxY = allPoints.stream().mapToDouble(Point::getY).max().orElse(0.0);

    rectangle.add(new InterpretedPoint(minX, maxY));
    rectangle.add(new InterpretedPoint(maxX, maxY));
    rectangle.add(new InterpretedPoint(maxX, minY));
    rectangle.add(new InterpretedPoint(minX, minY));

    return rectangle;
  }

  /**
   * One InterpretedLine per complete line, in input order, with text cleaned by cleanSpaces and
   * confidence and polygon taken from the line's layout.
   */
  private List<InterpretedLine> getInterpretedLines(String pageText, List<Line> linesForCurrentPageShard) {
    List<InterpretedLine> interpretedLines = new ArrayList<>();
    for (Line currentLine : linesForCurrentPageShard) {
      if (currentLine == null ||
          currentLine.getLayout() == null ||
          currentLine.getLayout().getTextAnchor() == null ||
          currentLine.getLayout().getTextAnchor().getTextSegments() == null ||
          currentLine.getLayout().getBoundingPoly() == null ||
          currentLine.getLayout().getBoundingPoly().getNormalizedVertices() == null
      ) {
        continue;
      }
      String lineText = interpretedTokenBuilder.cleanSpaces(
          getStringFromTextSegments(pageText, currentLine.getLayout().getTextAnchor().getTextSegments())
      );
      double confidence = currentLine.getLayout().getConfidence();
      List<InterpretedPoint> annotation = getAnnotationByBoundingPoly(currentLine.getLayout().getBoundingPoly());
      interpretedLines.add(new InterpretedLine(lineText, confidence, annotation));
    }
    return interpretedLines;
  }


  /*
   * Builds a list of interpreted tokens out of the raw Google tokens on a page,
   * grouping consecutive tokens until one has a detected break or ends with a newline.
   */
  private List<InterpretedToken> getInterpretedTokens(String pageText, List<Token> tokensForCurrentPageShard) {
    List<InterpretedToken> interpretedTokens = new ArrayList<>();
    // A new builder per page keeps the grouping state local to this call.
    GoogleInterpretedTokenBuilder tokenBuilder = new GoogleInterpretedTokenBuilder();
    for (Token currentToken : tokensForCurrentPageShard) {
      if (currentToken == null ||
          currentToken.getLayout() == null ||
          currentToken.getLayout().getTextAnchor() == null ||
          currentToken.getLayout().getTextAnchor().getTextSegments() == null ||
          currentToken.getLayout().getBoundingPoly() == null ||
          currentToken.getLayout().getBoundingPoly().getNormalizedVertices() == null
      ) {
        continue;
      }
      // The text is kept uncleaned here so the trailing newline check below still sees the
      // newline.
      String tokenText = getStringFromTextSegments(pageText, currentToken.getLayout().getTextAnchor().getTextSegments());
      double confidence = currentToken.getLayout().getConfidence();
      List<InterpretedPoint> annotation = getAnnotationByBoundingPoly(currentToken.getLayout().getBoundingPoly());

      DetectedBreak detectedBreak = currentToken.getDetectedBreak();

      boolean endsWithNewLine = tokenText.endsWith("\n");
      // A break counts only when its type is present and is not the unspecified type.
      boolean hasDetectedBreak = detectedBreak != null && detectedBreak.getType() != null
              && !DetectedBreakValueType.TYPE_UNSPECIFIED.getValueType().equals(detectedBreak.getType());

      // The token joins the current group before the break check, so the token that carries the
      // break or newline closes its own group. For example, "Hello " with no break followed by
      // "world\n" ends as one group holding both tokens.
      tokenBuilder.addToken(new InterpretedToken(tokenText, confidence, annotation));



      if (hasDetectedBreak || endsWithNewLine) {
        InterpretedToken currentGroupedToken = tokenBuilder.build();
        interpretedTokens.add(currentGroupedToken);
        // Cleared after build so the next token starts a new group.
        tokenBuilder.clearTokens();
      }



    }
    // anything left at the end
    if (tokenBuilder.getTokens().size() > 0) {
      InterpretedToken currentGroupedToken = tokenBuilder.build();
      interpretedTokens.add(currentGroupedToken);
    }

    return interpretedTokens;
  }

  /**
   * Header and body row lists may be empty but must be present, and the table needs normalized
   * vertices, or the whole table is skipped.
   */
  private List<InterpretedTable> getInterpretedTables(String pageText, List<Table> tablesForCurrentPageShard) {
    List<InterpretedTable> interpretedTables = new ArrayList<>();
    for (Table currentTable : tablesForCurrentPageShard) {
      List<Row> headerRows = currentTable.getHeaderRows();
      List<Row> bodyRows = currentTable.getBodyRows();
      Layout tableLayout = currentTable.getLayout();

      if (headerRows == null ||
          bodyRows == null ||
          tableLayout == null ||
          tableLayout.getBoundingPoly() == null ||
          tableLayout.getBoundingPoly().getNormalizedVertices() == null
      ) {
        continue;
      }
      interpretedTables.add(new InterpretedTable(
          getInterpretedRows(pageText, headerRows, bodyRows),
          tableLayout.getConfidence(),
          getAnnotationByBoundingPoly(tableLayout.getBoundingPoly())
      ));
    }
    return interpretedTables;
  }

  /**
   * Row numbers run consecutively through header rows and then body rows, starting at 1. For
   * example, two header rows and three body rows are numbered 1 and 2 (flagged as header) and 3 to
   * 5 (flagged as body).
   */
  private List<InterpretedRow> getInterpretedRows(String pageText, List<Row> headerRows, List<Row> bodyRows) {
    List<InterpretedRow> interpretedRows = new ArrayList<>();
    int currentTableRowIndex = 1; // 1-indexed row values
    for (Row row : headerRows) {
      List<InterpretedCell> rowCells = getInterpretedCells(pageText, row, currentTableRowIndex);
      interpretedRows.add(new InterpretedRow(rowCells, true));
      currentTableRowIndex++;
    }
    for (Row row : bodyRows) {
      List<InterpretedCell> rowCells = getInterpretedCells(pageText, row, currentTableRowIndex);
      interpretedRows.add(new InterpretedRow(rowCells, false));
      currentTableRowIndex++;
    }
    return interpretedRows;
  }

  /**
   * The column number is the cell's position in the row list plus one, so a skipped cell leaves a
   * gap: if the cell at position 1 is skipped, the next kept cell is still column 3. Spans from
   * earlier cells do not shift later column numbers.
   */
  private List<InterpretedCell> getInterpretedCells(String pageText, Row currentRow, int currentDocRowIndex) {
    List<InterpretedCell> returnList = new ArrayList<>();
    List<Cell> currentRowCells = currentRow.getCells();
    if (currentRowCells == null) {
      return returnList;
    }
    int numColumns = currentRowCells.size();
    for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
      Cell currentCell = currentRowCells.get(columnIndex);

      if (currentCell.getLayout() == null ||
          currentCell.getLayout().getTextAnchor() == null ||
          currentCell.getLayout().getTextAnchor().getTextSegments() == null
      ) {
        continue;
      }
      Layout cellLayout = currentCell.getLayout();
      String cellText = interpretedTokenBuilder.cleanSpaces(
          getStringFromTextSegments(pageText, cellLayout.getTextAnchor().getTextSegments())
      );
      int docColumnIndex = columnIndex + 1; // 1-indexed column values

      // This check comes after the column number is derived, so a cell dropped here also leaves
      // its column number unused.
      if (cellLayout.getBoundingPoly() == null || cellLayout.getBoundingPoly().getNormalizedVertices() == null) {
        continue;
      }
      returnList.add(new InterpretedCell(
          currentDocRowIndex,
          docColumnIndex,
          currentCell.getRowSpan(),
          currentCell.getColSpan(),
          cellText,
          getAnnotationByBoundingPoly(cellLayout.getBoundingPoly())
      ));
    }
    return returnList;
  }

  /**
   * A missing orientation gives PAGE_UP; otherwise the Google enum name is looked up among the
   * InterpretedOrientation values, with PAGE_UP passed as the fallback.
   */
  private InterpretedOrientation getInterpretedOrientation(Layout layout) {
    Orientation orientation = layout.getOrientation();
    if (orientation == null) {
      return InterpretedOrientation.PAGE_UP;
    }
    return InterpretedOrientation.getIfPresent(orientation.name(), InterpretedOrientation.PAGE_UP);
  }

}
