package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.BoundingPoly;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Cell;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.DetectedBreak;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Dimension;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Field;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.FieldHelper;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.GoogleVisionResponse;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Layout;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Line;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Orientation;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Page;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Point;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Row;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Status;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Table;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.TextSegment;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Token;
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
 * Processes a Google Vision response returned as a {@link Document} and returns the
 * result of document extraction as {@link OcrResult}
 */
public class GoogleResponseToOcrResult implements DocumentUnderstandingResponseToOcrResult {
	private static final Logger LOG = Logger.getLogger(GoogleResponseToOcrResult.class);

	private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
	private final Beta3ResultsValidator beta3ResultsValidator;
	private final GoogleInterpretedTokenBuilder interpretedTokenBuilder;

	public GoogleResponseToOcrResult(DocumentUnderstandingContentServiceAdapter contentServiceAdapter, Beta3ResultsValidator resultsValidator) {
		this.contentServiceAdapter = contentServiceAdapter;
		this.beta3ResultsValidator = resultsValidator;
		this.interpretedTokenBuilder = new GoogleInterpretedTokenBuilder();
	}

	@Override
	public OcrResult interpretDocuments(List<Document> rawDocuments) throws DocExtractionException, IOException {
		// Returned map from this method.
		Map<Integer, InterpretedPage> returnMap = new HashMap<>();

		// Downloading results from content service.
		RawResultsSize rawResultsSize = new RawResultsSize();
		for (Document rawResultDocument : rawDocuments) {

			// Retrieving raw response from current doc.
			Long rawResultsDocId = rawResultDocument.getId();
			GoogleVisionResponse rawResponse;
			try (InputStream rawResponseStream = contentServiceAdapter.getDocumentInputStream(rawResultsDocId)) {
				rawResponse = interpretJson(rawResultsDocId, rawResponseStream);
			}

			// Stop processing further documents if we fail the size validation check.
			boolean hasExceededSizeThreshold = beta3ResultsValidator.doRawResultsExceedThreshold(rawResultsSize, rawResultsDocId, rawResponse);
			if (hasExceededSizeThreshold) {
				break;
			}

			Map<Integer, InterpretedPage> interpretedResults = interpretGoogleResponse(rawResponse);
			returnMap.putAll(interpretedResults);
		}

		// In the case where we had no file shards passed in or all shards had invalid data.
		beta3ResultsValidator.logRawResultMetrics(rawResultsSize, rawDocuments);
		if (returnMap.isEmpty()) {
			String errorMessage = "Failing job since no interpreted entities found for raw result ids: " + rawDocuments.stream()
					.map(doc -> doc.getId().toString())
					.collect(Collectors.joining(", "));
			LOG.error(errorMessage);
			throw new DocExtractionGenericException(errorMessage);
		}

		return new OcrResult(returnMap);
	}

	/**
	 * Attempts to parse the JSON containing the raw results returned from Google Vision.
	 *
	 * @param docId document id of the Google Vision raw results being parsed (used for logging purposes)
	 * @param rawResponseStream the input stream for this raw result document
	 * @return a google vision response with the parsed object
	 * @throws DocExtractionGenericException if the document cannot be parsed or reports an error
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
			GoogleVisionResponse response = (new Gson()).fromJson(jsonReader, GoogleVisionResponse.class);
			if (response == null) {
				LOG.error("Doc (" + docId + ") downloaded from Google was empty");
				throw new DocExtractionGenericException();
			}
			Status error = response.getError();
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
	 * Returns a map of page number to interpreted page for a shard object from Google Vision.
	 *
	 * @param googleVisionResponse listing for an uploaded document.
	 * @return map of pages associated to shard
	 */
	private Map<Integer, InterpretedPage> interpretGoogleResponse(GoogleVisionResponse googleVisionResponse) {
		Map<Integer, InterpretedPage> documentPagesForCurrentResponseShard = new HashMap<>();
		String shardPageText = googleVisionResponse.getText();
		List<Page> documentPagesInShard = googleVisionResponse.getPages();

		if (shardPageText == null || documentPagesInShard == null) {
			return documentPagesForCurrentResponseShard;
		}

		// For every page in the shard
		for (Page documentPage : documentPagesInShard) {
			int documentPageNumber = documentPage.getPageNumber();
			InterpretedPage documentInterpretedPage = getInterpretedDocumentPageFromPageShard(shardPageText, documentPage);
			documentPagesForCurrentResponseShard.put(documentPageNumber, documentInterpretedPage);
		}

		return documentPagesForCurrentResponseShard;
	}

	/**
	 * Builds the {@link InterpretedPage} for a given page, including its key value pairs,
	 * checkboxes, tables, lines, tokens and orientation
	 *
	 * @param batchPageText document text for current page
	 * @param pageFromShard single page being interpreted
	 * @return interpreted page structure from Google vision
	 */
	private InterpretedPage getInterpretedDocumentPageFromPageShard(String batchPageText, Page pageFromShard) {
		List<Field> pageFields = pageFromShard.getFormFields();
		List<Table> pageTables = pageFromShard.getTables();
		Layout pageLayout = pageFromShard.getLayout();
		Dimension pageDimension = pageFromShard.getDimension();

		// Catch edge case where document page is missing its object.
		if (pageFields == null || pageTables == null || pageLayout == null || pageDimension == null) {
			return InterpretedPage.builder().build();
		}

		// Key value pairs and checkboxes are interpreted separately
		List<Field> kvpFields = pageFields.stream().filter(field -> field.getValueType() == null).collect(Collectors.toList());
		List<Field> checkboxFields = pageFields.stream()
				.filter((field) -> CheckboxValueType.isValidCheckboxValueType(field.getValueType()))
				.collect(Collectors.toList());

		// Construct our response objects
		List<InterpretedDocKeyValuePair> kvps = getInterpretedKeyValuePairs(batchPageText, kvpFields);
		List<InterpretedCheckbox> checkboxes = getInterpretedCheckboxes(batchPageText, checkboxFields);
		List<InterpretedTable> tables = getInterpretedTables(batchPageText, pageTables);
		List<InterpretedLine> lines = getInterpretedLines(batchPageText, pageFromShard.getLines());
		List<InterpretedToken> tokens = getInterpretedTokens(batchPageText, pageFromShard.getTokens());
		InterpretedOrientation orientation = getInterpretedOrientation(pageLayout);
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

	/**
	 * Determine the key value pairs for a given page and returns the list of
	 * {@link InterpretedDocKeyValuePair} in the form of {@link List}
	 *
	 * @param batchPageText text for current page
	 * @param fields fields for the current page
	 * @return list of interpreted key value pairs
	 */
	private List<InterpretedDocKeyValuePair> getInterpretedKeyValuePairs(String batchPageText, List<Field> fields) {
		List<InterpretedDocKeyValuePair> keyValuePairs = new ArrayList<>();

		// For every kvp listed in the shard
		for (Field field : fields) {
			FieldHelper key = field.getFieldName();
			FieldHelper value = field.getFieldValue();

			// In the case we have a malformed entry for key value pairs
			if (key == null || key.getTextAnchor() == null || value == null || value.getTextAnchor() == null ||
					key.getTextAnchor().getTextSegments() == null || value.getTextAnchor().getTextSegments() == null) {
				continue;
			}

			// Interpreting values, and producing their bounding boxes
			String keyString = getStringFromTextSegments(batchPageText, key.getTextAnchor().getTextSegments()).trim();

			// Cleaning extra spaces from the extracted text
			String valueString = interpretedTokenBuilder.cleanSpaces(
					getStringFromTextSegments(batchPageText, value.getTextAnchor().getTextSegments())
			);
			double valueConfidence = value.getConfidence();
			BoundingPoly keyBoundingPoly = key.getBoundingPoly();
			BoundingPoly valueBoundingPoly = value.getBoundingPoly();

			// In the case where we don't have key bounding boxes for some reason
			if (keyBoundingPoly == null || valueBoundingPoly == null
					|| keyBoundingPoly.getNormalizedVertices() == null
					|| value.getBoundingPoly().getNormalizedVertices() == null) {
				continue;
			}

			InterpretedDocKeyValuePair interpretedDocKeyValuePair = new InterpretedDocKeyValuePair.InterpretedDocKeyValuePairBuilder()
					.setKeyText(keyString)
					.setValueText(valueString)
					.setConfidence(valueConfidence)
					.setKeyAnnotation(getAnnotationByBoundingPoly(keyBoundingPoly))
					.setValueAnnotation(getAnnotationByBoundingPoly(valueBoundingPoly))
					.setKeyValueAnnotation(getKeyValueAnnotationByBoundingPoly(
							Stream.concat(
									keyBoundingPoly.getNormalizedVertices().stream(),
									valueBoundingPoly.getNormalizedVertices().stream()
							).collect(Collectors.toList()))
					)
					.build();

			keyValuePairs.add(interpretedDocKeyValuePair);
		}

		return keyValuePairs;
	}

	/**
	 * Determine the checkboxes for a given page and returns the list of
	 * {@link InterpretedCheckbox} in the form of {@link List}
	 *
	 * @param batchPageText text for current page
	 * @param fields fields for the current page
	 * @return list of interpreted checkboxes
	 */
	private List<InterpretedCheckbox> getInterpretedCheckboxes(String batchPageText, List<Field> fields) {
		List<InterpretedCheckbox> checkboxes = new ArrayList<>();

		// For every checkbox listed in the shard
		for (Field field : fields) {
			FieldHelper checkboxLabelField = field.getFieldName();
			FieldHelper checkboxValueField = field.getFieldValue();
			String valueType = field.getValueType();

			// In the case we have a malformed entry for checkboxes
			if (checkboxLabelField == null || checkboxLabelField.getTextAnchor() == null || checkboxLabelField.getTextAnchor()
					.getTextSegments() == null || checkboxValueField == null) {
				continue;
			}

			// Interpreting values, and producing their bounding boxes
			String checkboxLabel = getStringFromTextSegments(batchPageText, checkboxLabelField.getTextAnchor().getTextSegments()).trim();
			boolean checkboxValue = CheckboxValueType.FILLED_CHECKBOX.getValueType().equals(valueType);
			double confidence = checkboxValueField.getConfidence();
			BoundingPoly checkboxLabelBoundingPoly = checkboxLabelField.getBoundingPoly();
			BoundingPoly checkboxValueBoundingPoly = checkboxValueField.getBoundingPoly();

			// In the case where we don't have checkbox bounding boxes for some reason
			if (checkboxLabelBoundingPoly == null || checkboxValueBoundingPoly == null
					|| checkboxLabelBoundingPoly.getNormalizedVertices() == null
					|| checkboxValueBoundingPoly.getNormalizedVertices() == null) {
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
	 * Returns the string represented by a list of TextSegments for a given page
	 *
	 * @param batchPageText text for a page currently being processed
	 * @param textSegments being interpreted
	 * @return the string represented by a list of TextSegments for a given page
	 */
	private String getStringFromTextSegments(String batchPageText, List<TextSegment> textSegments) {
		StringBuilder returnString = new StringBuilder();
		for (TextSegment textSegment : textSegments) {
			if (textSegment.getStartIndex() <= textSegment.getEndIndex()
					&& textSegment.getStartIndex() >= 0
					&& textSegment.getEndIndex() >= 0) {
				returnString.append(batchPageText.subSequence(textSegment.getStartIndex(), textSegment.getEndIndex()));
			}
		}
		return returnString.toString();
	}

	/**
	 * Returns a list of InterpretedPoints gathered from a BoundingPoly object present in
	 * the Google Vision Raw result.
	 *
	 * @param boundingPoly representing bounding box around a raw text entity in Google raw result JSON
	 * @return a list of points stored as an InterpretedPoints
	 */
	private List<InterpretedPoint> getAnnotationByBoundingPoly(BoundingPoly boundingPoly) {
		return boundingPoly.getNormalizedVertices().stream()
				.filter(normalizedVertex -> normalizedVertex.getX() != null && normalizedVertex.getY() != null)
				.map(vertex -> new InterpretedPoint(vertex.getX(), vertex.getY()))
				.collect(Collectors.toList());
	}

	/**
	 * Returns a list of InterpretedPoints describing the smallest rectangle that surrounds
	 * both the key and the value bounding boxes of a key value pair.
	 *
	 * @param allPoints Created from the concatenation of the key bounding poly and the value bounding poly.
	 * @return a list of points needed to define the new minimum poly needed to surround both the key
	 * and value bounding poly.
	 */
	private List<InterpretedPoint> getKeyValueAnnotationByBoundingPoly(List<Point> allPoints) {
		List<InterpretedPoint> rectangle = new ArrayList<>();
		double minX = allPoints.stream().mapToDouble(Point::getX).min().orElse(0);
		double maxX = allPoints.stream().mapToDouble(Point::getX).max().orElse(0);
		double minY = allPoints.stream().mapToDouble(Point::getY).min().orElse(0);
		double maxY = allPoints.stream().mapToDouble(Point::getY).max().orElse(0);

		// Adding the four corners of the surrounding rectangle
		rectangle.add(new InterpretedPoint(minX, maxY));
		rectangle.add(new InterpretedPoint(maxX, maxY));
		rectangle.add(new InterpretedPoint(maxX, minY));
		rectangle.add(new InterpretedPoint(minX, minY));

		return rectangle;
	}

	/**
	 * Returns all lines present in a document shard
	 *
	 * @param pageText text for a page currently being processed
	 * @param linesForCurrentPageShard for current shard
	 * @return list of all lines interpreted for a page
	 */
	private List<InterpretedLine> getInterpretedLines(String pageText, List<Line> linesForCurrentPageShard) {
		List<InterpretedLine> interpretedLines = new ArrayList<>();

		for (Line currentLine : linesForCurrentPageShard) {
			// Early continue if invalid line detected
			if (currentLine == null || currentLine.getLayout() == null || currentLine.getLayout().getTextAnchor() == null
					|| currentLine.getLayout().getTextAnchor().getTextSegments() == null
					|| currentLine.getLayout().getBoundingPoly() == null
					|| currentLine.getLayout().getBoundingPoly().getNormalizedVertices() == null) {
				continue;
			}

			// Cleaning extra spaces from the extracted text
			String lineText = interpretedTokenBuilder.cleanSpaces(
					getStringFromTextSegments(pageText, currentLine.getLayout().getTextAnchor().getTextSegments())
			);
			double confidence = currentLine.getLayout().getConfidence();
			List<InterpretedPoint> annotation = getAnnotationByBoundingPoly(currentLine.getLayout().getBoundingPoly());

			interpretedLines.add(new InterpretedLine(lineText, confidence, annotation));
		}

		return interpretedLines;
	}

	/**
	 * Returns all tokens present in a document shard, grouped until a detected break or a new line
	 *
	 * @param pageText text for a page currently being processed
	 * @param tokensForCurrentPageShard for current shard
	 * @return list of all tokens interpreted for a page
	 */
	private List<InterpretedToken> getInterpretedTokens(String pageText, List<Token> tokensForCurrentPageShard) {
		List<InterpretedToken> interpretedTokens = new ArrayList<>();
		GoogleInterpretedTokenBuilder tokenBuilder = new GoogleInterpretedTokenBuilder();

		for (Token currentToken : tokensForCurrentPageShard) {
			// Early continue if invalid token detected
			if (currentToken == null || currentToken.getLayout() == null || currentToken.getLayout().getTextAnchor() == null
					|| currentToken.getLayout().getTextAnchor().getTextSegments() == null
					|| currentToken.getLayout().getBoundingPoly() == null
					|| currentToken.getLayout().getBoundingPoly().getNormalizedVertices() == null) {
				continue;
			}

			String tokenText = getStringFromTextSegments(pageText, currentToken.getLayout().getTextAnchor().getTextSegments());
			double confidence = currentToken.getLayout().getConfidence();
			List<InterpretedPoint> annotation = getAnnotationByBoundingPoly(currentToken.getLayout().getBoundingPoly());
			DetectedBreak detectedBreak = currentToken.getDetectedBreak();
			boolean endsWithNewLine = tokenText.endsWith("\n");
			boolean hasDetectedBreak = detectedBreak != null && detectedBreak.getType() != null
					&& !DetectedBreakValueType.TYPE_UNSPECIFIED.getValueType().equals(detectedBreak.getType());

			tokenBuilder.addToken(new InterpretedToken(tokenText, confidence, annotation));

			if (hasDetectedBreak || endsWithNewLine) {
				interpretedTokens.add(tokenBuilder.build());
				tokenBuilder.clearTokens();
			}
		}

		if (tokenBuilder.getTokens().size() > 0) {
			interpretedTokens.add(tokenBuilder.build());
		}

		return interpretedTokens;
	}

	/**
	 * Returns all tables present in a document shard
	 *
	 * @param tablesForCurrentPageShard for current shard
	 * @return list of all tables interpreted for a document
	 */
	private List<InterpretedTable> getInterpretedTables(String pageText, List<Table> tablesForCurrentPageShard) {
		List<InterpretedTable> interpretedTables = new ArrayList<>();

		// For every table in the shard
		for (Table currentTable : tablesForCurrentPageShard) {
			// Early continue if invalid table detected
			List<Row> headerRows = currentTable.getHeaderRows();
			List<Row> bodyRows = currentTable.getBodyRows();
			Layout tableLayout = currentTable.getLayout();
			if (headerRows == null || bodyRows == null || tableLayout == null || tableLayout.getBoundingPoly() == null
					|| tableLayout.getBoundingPoly().getNormalizedVertices() == null) {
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
	 * Determine rows found in the shard header and body, marking each row with a boolean for if it
	 * is in the header of the table by appending it to {@link InterpretedRow}.
	 *
	 * @param headerRows headerRows of a table parsed from the Google Vision raw results
	 * @param bodyRows bodyRows of a table parsed from the Google Vision raw results
	 * @return list of all rows interpreted for a page
	 */
	private List<InterpretedRow> getInterpretedRows(String pageText, List<Row> headerRows, List<Row> bodyRows) {
		List<InterpretedRow> interpretedRows = new ArrayList<>();
		// Initializing here to track a global row index for the table
		int currentTableRowIndex = 1;

		// First building all the cells for all the header rows (marking them as header rows)
		for (Row row : headerRows) {
			List<InterpretedCell> rowCells = getInterpretedCells(pageText, row, currentTableRowIndex);
			interpretedRows.add(new InterpretedRow(rowCells, true));
			currentTableRowIndex++;
		}

		// Second building all the cells for all the body rows (marking them as non-header rows)
		for (Row row : bodyRows) {
			List<InterpretedCell> rowCells = getInterpretedCells(pageText, row, currentTableRowIndex);
			interpretedRows.add(new InterpretedRow(rowCells, false));
			currentTableRowIndex++;
		}

		return interpretedRows;
	}

	/**
	 * Based on a row returned in the raw results from Google vision, a list of {@link InterpretedCell} objects are returned
	 * for each of the cells in that row.
	 *
	 * @param currentRow row being processed by the algorithm
	 * @param currentDocRowIndex row index that should be used for the current row when interpreting it
	 * @return list of cells interpreted for a row
	 */
	private List<InterpretedCell> getInterpretedCells(String pageText, Row currentRow, int currentDocRowIndex) {
		List<InterpretedCell> returnList = new ArrayList<>();
		// Immediately return early if no cells found.
		List<Cell> currentRowCells = currentRow.getCells();
		if (currentRowCells == null) {
			return returnList;
		}

		// For every cell in a provided row
		int numColumns = currentRowCells.size();
		for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
			Cell currentCell = currentRowCells.get(columnIndex);

			// In the case this cell is missing any valid text entities associated to it
			if (currentCell.getLayout() == null || currentCell.getLayout().getTextAnchor() == null
					|| currentCell.getLayout().getTextAnchor().getTextSegments() == null) {
				continue;
			}

			Layout cellLayout = currentCell.getLayout();
			// Cleaning extra spaces from the extracted text
			String cellText = interpretedTokenBuilder.cleanSpaces(
					getStringFromTextSegments(pageText, cellLayout.getTextAnchor().getTextSegments())
			);
			// Incrementing one since we start list counting columns using one indexing (1,2,3,...)
			int docColumnIndex = columnIndex + 1;

			// In the case this cell is missing any bounding boxes associated to it (somehow)
			if (cellLayout.getBoundingPoly() == null || cellLayout.getBoundingPoly().getNormalizedVertices() == null) {
				continue;
			}

			returnList.add(new InterpretedCell(
					currentDocRowIndex,
					docColumnIndex,
					currentCell.getRowSpan(), currentCell.getColSpan(),
					cellText,
					getAnnotationByBoundingPoly(cellLayout.getBoundingPoly())
					)
				);
			}

		return returnList;
	}

	private InterpretedOrientation getInterpretedOrientation(Layout layout) {
		Orientation orientation = layout.getOrientation();
		if (orientation == null) {
			return InterpretedOrientation.PAGE_UP;
		}
		return InterpretedOrientation.getIfPresent(orientation.name(), InterpretedOrientation.PAGE_UP);
	}
}
