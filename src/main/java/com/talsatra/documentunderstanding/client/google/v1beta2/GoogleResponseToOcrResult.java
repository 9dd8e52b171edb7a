/*
 * Reads each raw result document as a GoogleVisionResponse and turns every page of each shard into
 * an InterpretedPage keyed by its page number. The pages of all shards are then merged into one
 * OcrResult. For each page, form fields are split into key-value pairs and checkboxes by value
 * type, then tables, lines and tokens are converted. Each of these gets its text by slicing the
 * shard's full text with text-anchor segments. Elements without text or normalized vertices are
 * skipped. An unparsable, empty or error-reporting shard, an unknown dimension unit, or a result
 * with no pages stops the conversion with an exception.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.google.DimensionUnits;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.BoundingPoly;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Cell;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.DetectedBreak;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Dimension;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Field;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.FieldHelper;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.GoogleVisionResponse;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Layout;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Line;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Orientation;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Page;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Point;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Row;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Status;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Table;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.TextSegment;
import com.talsatra.documentunderstanding.client.google.v1beta2.wrapper.Token;
import com.talsatra.documentunderstanding.client.google.v1beta3.CheckboxValueType;
import com.talsatra.documentunderstanding.client.google.v1beta3.DetectedBreakValueType;
import com.talsatra.documentunderstanding.client.google.v1beta3.GoogleInterpretedTokenBuilder;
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
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts the v1beta2 raw result documents (Document JSON shards) stored through the content
 * service into an {@link OcrResult}. The raw result size is checked when the storage client
 * downloads them, so no validator is involved here. Same rules as the v1beta3 interpreter.
 */
public class GoogleResponseToOcrResult implements DocumentUnderstandingResponseToOcrResult {
    private static final Logger LOG = Logger.getLogger(GoogleResponseToOcrResult.class);
    /**
     * Scales pixel sizes. For example, a 2480 x 3508 pixel page gives 877.92 and 1241.832, which
     * the int casts in convertToPoints cut to 877 x 1241 points.
     */
    private static final double PIXELS_TO_POINTS = 0.354;

    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;

    public GoogleResponseToOcrResult(DocumentUnderstandingContentServiceAdapter contentServiceAdapter) {
        this.contentServiceAdapter = contentServiceAdapter;
    }

    /**
     * Documents are read in the order given. An IOException from opening, reading or closing a
     * stream reaches the caller unchanged.
     */
    @Override
    public OcrResult interpretDocuments(List<Document> rawDocuments) throws DocExtractionException, IOException {
        // Keyed by page number, so putAll lets a page number repeated in a later shard replace the
        // earlier page.
        Map<Integer, InterpretedPage> returnMap = new HashMap<>();
        for (Document rawResultDocument : rawDocuments) {
            Long rawResultsDocId = rawResultDocument.getId();
            GoogleVisionResponse rawResponse;
            // try-with-resources closes each stream before the next document is opened, even when
            // parsing throws.
            try (InputStream rawResponseStream = contentServiceAdapter.getDocumentInputStream(rawResultsDocId)) {
                rawResponse = interpretJson(rawResultsDocId, rawResponseStream);
            }
            returnMap.putAll(interpretGoogleResponse(rawResponse));
        }

        // Pages with missing parts still count, because getInterpretedPage returns an empty page
        // for them. The map is empty only when no shard had both text and pages.
        if (returnMap.isEmpty()) {
            String errorMessage = "Failing job since no interpreted entities found for raw result ids: " + rawDocuments.stream()
                    .map(doc -> doc.getId().toString())
                    .collect(Collectors.joining(", "));
            LOG.error(errorMessage);
            throw new DocExtractionGenericException(errorMessage);
        }
        return new OcrResult(returnMap);
    }

    private GoogleVisionResponse interpretJson(Long docId, InputStream rawResponseStream) throws DocExtractionGenericException {
        // The reader is not closed here; closing the stream in the caller's try block releases it.
        Reader reader = new InputStreamReader(rawResponseStream, StandardCharsets.UTF_8);
        GoogleVisionResponse response;
        try {
            // Gson returns null for an empty stream; the check below handles that case.
            response = new Gson().fromJson(reader, GoogleVisionResponse.class);
        } catch (JsonParseException e) {
            LOG.error("Failed to convert the result doc (" + docId + ") downloaded from Google into a GoogleVisionResponse", e);
            throw new DocExtractionGenericException();
        }
        if (response == null) {
            LOG.error("The result doc (" + docId + ") downloaded from Google is empty");
            throw new DocExtractionGenericException();
        }
        Status error = response.getError();
        // A non-null error in any one shard fails the whole conversion, not just that shard.
        if (error != null) {
            LOG.error("Doc (" + docId + ") downloaded from Google reported an error: " + error.getMessage());
            throw new DocExtractionGenericException();
        }
        return response;
    }

    private Map<Integer, InterpretedPage> interpretGoogleResponse(GoogleVisionResponse googleVisionResponse) {
        Map<Integer, InterpretedPage> pages = new HashMap<>();
        String shardPageText = googleVisionResponse.getText();
        List<Page> documentPagesInShard = googleVisionResponse.getPages();
        // Text anchors of every page index into this one shard-wide text, so without it no page
        // can be resolved and the shard adds no pages.
        if (shardPageText == null || documentPagesInShard == null) {
            return pages;
        }
        for (Page documentPage : documentPagesInShard) {
            // The page number comes from the response, not from the page's position in the list.
            pages.put(documentPage.getPageNumber(), getInterpretedPage(shardPageText, documentPage));
        }
        return pages;
    }

    private InterpretedPage getInterpretedPage(String pageText, Page page) {
        List<Field> pageFields = page.getFormFields();
        List<Table> pageTables = page.getTables();
        Layout pageLayout = page.getLayout();
        Dimension pageDimension = page.getDimension();
        // A page missing any of these four parts becomes an empty page built without dimensions.
        // It is not dropped, so its number still appears in the result.
        if (pageFields == null || pageTables == null || pageLayout == null || pageDimension == null) {
            return InterpretedPage.builder().build();
        }

        // Fields with no value type are plain key-value pairs, and fields whose value type
        // CheckboxValueType accepts become checkboxes. A field with any other value type ends up
        // in neither list.
        List<Field> kvpFields = pageFields.stream().filter(field -> field.getValueType() == null).collect(Collectors.toList());
        List<Field> checkboxFields = pageFields.stream()
                .filter(field -> CheckboxValueType.isValidCheckboxValueType(field.getValueType()))
                .collect(Collectors.toList());
        // Converted before the builder is called, so an unknown unit throws here and aborts the
        // whole interpretation.
        Dimension dimensionInPoints = convertToPoints(pageDimension);

        return InterpretedPage.builder(dimensionInPoints.getWidth(), dimensionInPoints.getHeight())
                .setKeyValuePairs(getInterpretedKeyValuePairs(pageText, kvpFields))
                .setCheckboxes(getInterpretedCheckboxes(pageText, checkboxFields))
                .setTables(getInterpretedTables(pageText, pageTables))
                .setLines(getInterpretedLines(pageText, page.getLines()))
                .setTokens(getInterpretedTokens(pageText, page.getTokens()))
                .setOrientation(getInterpretedOrientation(pageLayout))
                .build();
    }

    private List<InterpretedDocKeyValuePair> getInterpretedKeyValuePairs(String pageText, List<Field> fields) {
        List<InterpretedDocKeyValuePair> keyValuePairs = new ArrayList<>();
        for (Field field : fields) {
            FieldHelper key = field.getFieldName();
            FieldHelper value = field.getFieldValue();
            // Key and value both need text segments and normalized vertices; a pair missing any of
            // them is skipped without an error.
            if (!hasText(key) || !hasText(value) || !hasBoundingPoly(key.getBoundingPoly()) || !hasBoundingPoly(value.getBoundingPoly())) {
                continue;
            }
            BoundingPoly keyBoundingPoly = key.getBoundingPoly();
            BoundingPoly valueBoundingPoly = value.getBoundingPoly();
            // Key text is only trimmed, while value text goes through cleanSpaces. Confidence
            // comes from the value, not the key. The combined annotation is the bounding rectangle
            // over the vertices of both the key box and the value box.
            keyValuePairs.add(new InterpretedDocKeyValuePair.InterpretedDocKeyValuePairBuilder()
                    .setKeyText(getStringFromTextSegments(pageText, key.getTextAnchor().getTextSegments()).trim())
                    .setValueText(cleanSpaces(getStringFromTextSegments(pageText, value.getTextAnchor().getTextSegments())))
                    .setConfidence(value.getConfidence())
                    .setKeyAnnotation(getAnnotationByBoundingPoly(keyBoundingPoly))
                    .setValueAnnotation(getAnnotationByBoundingPoly(valueBoundingPoly))
                    .setKeyValueAnnotation(getKeyValueAnnotationByBoundingPoly(
                            Stream.concat(keyBoundingPoly.getNormalizedVertices().stream(), valueBoundingPoly.getNormalizedVertices().stream())
                                    .collect(Collectors.toList())))
                    .build());
        }
        return keyValuePairs;
    }

    private List<InterpretedCheckbox> getInterpretedCheckboxes(String pageText, List<Field> fields) {
        List<InterpretedCheckbox> checkboxes = new ArrayList<>();
        for (Field field : fields) {
            FieldHelper label = field.getFieldName();
            FieldHelper value = field.getFieldValue();
            // Unlike a key-value pair, the checkbox value needs no text, only a box. Whether it is
            // ticked is read from the field's value type.
            if (!hasText(label) || value == null || !hasBoundingPoly(label.getBoundingPoly()) || !hasBoundingPoly(value.getBoundingPoly())) {
                continue;
            }
            // Checked is true only for the filled-checkbox value type. Any other accepted checkbox
            // type reads as unchecked.
            checkboxes.add(new InterpretedCheckbox(
                    getStringFromTextSegments(pageText, label.getTextAnchor().getTextSegments()).trim(),
                    CheckboxValueType.FILLED_CHECKBOX.getValueType().equals(field.getValueType()),
                    value.getConfidence(),
                    getAnnotationByBoundingPoly(label.getBoundingPoly()),
                    getAnnotationByBoundingPoly(value.getBoundingPoly())));
        }
        return checkboxes;
    }

    private List<InterpretedLine> getInterpretedLines(String pageText, List<Line> lines) {
        List<InterpretedLine> interpretedLines = new ArrayList<>();
        for (Line line : lines) {
            // A null line, or one without text segments or a box, is skipped.
            if (line == null || !hasTextAndBoundingPoly(line.getLayout())) {
                continue;
            }
            Layout layout = line.getLayout();
            interpretedLines.add(new InterpretedLine(
                    cleanSpaces(getStringFromTextSegments(pageText, layout.getTextAnchor().getTextSegments())),
                    layout.getConfidence(),
                    getAnnotationByBoundingPoly(layout.getBoundingPoly())));
        }
        return interpretedLines;
    }

    /*
     * Groups consecutive tokens until one has a detected break or ends with a newline.
     */
    private List<InterpretedToken> getInterpretedTokens(String pageText, List<Token> tokens) {
        List<InterpretedToken> interpretedTokens = new ArrayList<>();
        // One builder is reused for every group. clearTokens after each build starts the next
        // group empty.
        GoogleInterpretedTokenBuilder tokenBuilder = new GoogleInterpretedTokenBuilder();
        for (Token token : tokens) {
            // A skipped token neither joins nor closes the current group.
            if (token == null || !hasTextAndBoundingPoly(token.getLayout())) {
                continue;
            }
            Layout layout = token.getLayout();
            String tokenText = getStringFromTextSegments(pageText, layout.getTextAnchor().getTextSegments());
            tokenBuilder.addToken(new InterpretedToken(tokenText, layout.getConfidence(), getAnnotationByBoundingPoly(layout.getBoundingPoly())));

            DetectedBreak detectedBreak = token.getDetectedBreak();
            // A missing break, a break without a type, and a break of type TYPE_UNSPECIFIED all
            // count as no break.
            boolean hasDetectedBreak = detectedBreak != null && detectedBreak.getType() != null
                    && !DetectedBreakValueType.TYPE_UNSPECIFIED.getValueType().equals(detectedBreak.getType());
            // For example, tokens "Net" and "30\n" with no breaks form one group. If "Net" had a
            // space break, each would form its own group.
            if (hasDetectedBreak || tokenText.endsWith("\n")) {
                interpretedTokens.add(tokenBuilder.build());
                tokenBuilder.clearTokens();
            }
        }
        // Tokens after the last break or newline form a final group, so the trailing tokens of the
        // page are kept.
        if (!tokenBuilder.getTokens().isEmpty()) {
            interpretedTokens.add(tokenBuilder.build());
        }
        return interpretedTokens;
    }

    private List<InterpretedTable> getInterpretedTables(String pageText, List<Table> tables) {
        List<InterpretedTable> interpretedTables = new ArrayList<>();
        for (Table table : tables) {
            Layout tableLayout = table.getLayout();
            // A table needs only a box on its own layout. Its text is not checked, and its cells
            // are checked one by one.
            if (tableLayout == null || !hasBoundingPoly(tableLayout.getBoundingPoly())) {
                continue;
            }
            List<InterpretedRow> rows = new ArrayList<>();
            int rowIndex = 1; // 1-indexed rows, header rows first
            // The counter carries on from the header rows into the body rows. For example, two
            // header rows and three body rows are numbered 1-2 and 3-5.
            for (Row row : table.getHeaderRows()) {
                rows.add(new InterpretedRow(getInterpretedCells(pageText, row, rowIndex++), true));
            }
            for (Row row : table.getBodyRows()) {
                rows.add(new InterpretedRow(getInterpretedCells(pageText, row, rowIndex++), false));
            }
            // Table confidence comes from the table layout.
            interpretedTables.add(new InterpretedTable(rows, tableLayout.getConfidence(), getAnnotationByBoundingPoly(tableLayout.getBoundingPoly())));
        }
        return interpretedTables;
    }

    private List<InterpretedCell> getInterpretedCells(String pageText, Row row, int rowIndex) {
        List<InterpretedCell> cells = new ArrayList<>();
        List<Cell> rowCells = row.getCells();
        // A row without a cells list becomes an empty row rather than an error.
        if (rowCells == null) {
            return cells;
        }
        // Column numbers come from the position in the list, counted before skipping, so a skipped
        // cell leaves a gap. For example, kept cells at positions 0 and 2 become columns 1 and 3.
        for (int columnIndex = 0; columnIndex < rowCells.size(); columnIndex++) {
            Cell cell = rowCells.get(columnIndex);
            if (!hasTextAndBoundingPoly(cell.getLayout())) {
                continue;
            }
            Layout cellLayout = cell.getLayout();
            // Row and column spans are passed on as the response gives them.
            cells.add(new InterpretedCell(
                    rowIndex,
                    columnIndex + 1, // 1-indexed columns
                    cell.getRowSpan(),
                    cell.getColSpan(),
                    cleanSpaces(getStringFromTextSegments(pageText, cellLayout.getTextAnchor().getTextSegments())),
                    getAnnotationByBoundingPoly(cellLayout.getBoundingPoly())));
        }
        return cells;
    }

    private InterpretedOrientation getInterpretedOrientation(Layout layout) {
        Orientation orientation = layout.getOrientation();
        if (orientation == null) {
            return InterpretedOrientation.PAGE_UP;
        }
        // PAGE_UP is both the answer for a missing orientation and the default passed to the
        // lookup by enum name.
        return InterpretedOrientation.getIfPresent(orientation.name(), InterpretedOrientation.PAGE_UP);
    }

    /**
     * True once a segments list exists. An empty list still passes and yields empty text.
     */
    private static boolean hasText(FieldHelper fieldHelper) {
        return fieldHelper != null && fieldHelper.getTextAnchor() != null && fieldHelper.getTextAnchor().getTextSegments() != null;
    }

    /**
     * Only the normalized vertices are checked, because every annotation in this class is built
     * from them.
     */
    private static boolean hasBoundingPoly(BoundingPoly boundingPoly) {
        return boundingPoly != null && boundingPoly.getNormalizedVertices() != null;
    }

    private static boolean hasTextAndBoundingPoly(Layout layout) {
        return layout != null && layout.getTextAnchor() != null && layout.getTextAnchor().getTextSegments() != null
                && hasBoundingPoly(layout.getBoundingPoly());
    }

    private static String getStringFromTextSegments(String pageText, List<TextSegment> textSegments) {
        StringBuilder text = new StringBuilder();
        for (TextSegment segment : textSegments) {
            // Segments are appended in order, and a segment with a negative start or an end before
            // its start is skipped. The end is exclusive: start 5 and end 9 on "Invoice No." give
            // "ce N", and start equal to end adds nothing.
            if (segment.getStartIndex() >= 0 && segment.getStartIndex() <= segment.getEndIndex()) {
                text.append(pageText, segment.getStartIndex(), segment.getEndIndex());
            }
        }
        return text.toString();
    }

    private static String cleanSpaces(String text) {
        // For example, "  Total\n due  " becomes "Total due": newlines turn into spaces, the ends
        // are stripped, and inner whitespace runs collapse to one space.
        return StringUtils.normalizeSpace(StringUtils.stripToEmpty(text.replace("\n", " ")));
    }

    private static List<InterpretedPoint> getAnnotationByBoundingPoly(BoundingPoly boundingPoly) {
        // Points keep the order and the normalized values of the vertices.
        return boundingPoly.getNormalizedVertices().stream()
                .map(vertex -> new InterpretedPoint(vertex.getX(), vertex.getY()))
                .collect(Collectors.toList());
    }

    /*
     * The smallest rectangle around all the points, corners in the order of the twins.
     */
    private static List<InterpretedPoint> getKeyValueAnnotationByBoundingPoly(List<Point> allPoints) {
        // An empty list gives a degenerate rectangle at (0, 0). For example, a key box spanning x
        // 0.1-0.3, y 0.2-0.25 and a value box spanning x 0.35-0.6, y 0.2-0.26 give the corners
        // (0.1, 0.26), (0.6, 0.26), (0.6, 0.2), (0.1, 0.2).
        double minX = allPoints.stream().mapToDouble(Point::getX).min().orElse(0);
        double maxX = allPoints.stream().mapToDouble(Point::getX).max().orElse(0);
        double minY = allPoints.stream().mapToDouble(Point::getY).min().orElse(0);
        double maxY = allPoints.stream().mapToDouble(Point::getY).max().orElse(0);
        List<InterpretedPoint> rectangle = new ArrayList<>();
        rectangle.add(new InterpretedPoint(minX, maxY));
        rectangle.add(new InterpretedPoint(maxX, maxY));
        rectangle.add(new InterpretedPoint(maxX, minY));
        rectangle.add(new InterpretedPoint(minX, minY));
        return rectangle;
    }

    private static Dimension convertToPoints(Dimension dimension) {
        String unit = dimension.getUnit();
        if (DimensionUnits.PIXELS.getUnitName().equals(unit)) {
            // The int casts cut the scaled sizes to whole points before they are stored back as
            // doubles.
            return new Dimension((int) (dimension.getWidth() * PIXELS_TO_POINTS), (int) (dimension.getHeight() * PIXELS_TO_POINTS),
                    DimensionUnits.POINTS.getUnitName());
        } else if (DimensionUnits.POINTS.getUnitName().equals(unit)) {
            // A size already in points comes back as the same object, unscaled.
            return dimension;
        }
        // Any other unit, including null, ends up here and fails the whole interpretation.
        throw new IllegalArgumentException("Could not convert dimension to points. Unknown unit received: " + unit);
    }
}
