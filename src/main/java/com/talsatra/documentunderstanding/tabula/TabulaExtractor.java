package com.talsatra.documentunderstanding.tabula;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.talsatra.documentunderstanding.pdf.PdfTextDetector;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.common.monitoring.Stopwatch;
import com.appiancorp.type.cdt.value.ReconcileAnnotation;
import com.appiancorp.type.cdt.value.ReconcileCoordinates;
import com.google.common.collect.ImmutableList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Table;
import technology.tabula.extractors.ExtractionAlgorithm;

public class TabulaExtractor {
  private static final Logger LOG = Logger.getLogger(TabulaExtractor.class);

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final ExtractionAlgorithm algorithm;
  private final DocExtractPredictionMetricsCollector predictionMetricsCollector;
  private final TextSanitizer textSanitizer;

  public TabulaExtractor(
          DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
          ExtractionAlgorithm algorithm,
          DocExtractPredictionMetricsCollector predictionMetricsCollector) {
    this.contentServiceAdapter = contentServiceAdapter;
    this.algorithm = algorithm;
    this.predictionMetricsCollector = predictionMetricsCollector;
    this.textSanitizer = new TextSanitizer();
  }

  /**
   * Extracts a Tabula table from the given document at the given page using the given table annotation
   *
   * @param documentId            the Talsatra document ID
   * @param pageNumber            the page number
   * @param manualTableAnnotation the bounding box of the location of the table
   * @param ocrResult             the OCR result with the dimensions and text of the page
   * @return the extracted Tabula table
   * @throws DocExtractionGenericException if the document cannot be loaded, or if no table or more than one table
   *                                       is extracted
   */
  public Table extractTable(Integer documentId,
                            Integer pageNumber,
                            ReconcileAnnotation manualTableAnnotation,
                            OcrResult ocrResult) throws DocExtractionGenericException {
    PageIterator pageIterator;
    try {
      pageIterator = loadDocumentPages(documentId.longValue(), pageNumber, ocrResult);
    } catch (IOException | InvalidDocumentAttributesException | PermissionsException | InvalidTalsatraDocumentException e) {
      throw new DocExtractionGenericException(String.format("Error loading PDF document %d", documentId), e);
    }

    Stopwatch stopwatch = new Stopwatch();
    try {
      if (!pageIterator.hasNext()) {
        throw new DocExtractionGenericException(String.format("No Tabula pages loaded for document %d", documentId));
      }
      Page extractedPage = pageIterator.next();
      // The page holds its text and rulings, so the document is not needed any more
      IOUtils.closeQuietly(extractedPage.getPDDoc());

      InterpretedPage interpretedPage = ocrResult.getPages().get(pageNumber);
      double pageHeight = interpretedPage.getPageHeight();
      double pageWidth = interpretedPage.getPageWidth();

      //calculate the area where the user defined the table
      ReconcileCoordinates manualTableAnnotationTopLeft = manualTableAnnotation.getTopLeft();
      ReconcileCoordinates manualTableAnnotationBottomRight = manualTableAnnotation.getBottomRight();
      float top = (float) (manualTableAnnotationTopLeft.getyValue() * pageHeight);
      float bottom = (float) (manualTableAnnotationBottomRight.getyValue() * pageHeight);
      float left = (float) (manualTableAnnotationTopLeft.getxValue() * pageWidth);
      float right = (float) (manualTableAnnotationBottomRight.getxValue() * pageWidth);

      Page selectedPageArea = extractedPage.getArea(top, left, bottom, right);

      List<? extends Table> extractedTables = algorithm.extract(selectedPageArea);
      if (extractedTables.size() == 0) {
        throw new DocExtractionGenericException(
                String.format("No Tabula tables extracted for document %d on page %d", documentId, pageNumber));
      }
      if (extractedTables.size() > 1) {
        throw new DocExtractionGenericException(
                String.format("Multiple Tabula tables extracted for document %d on page %d",
                        documentId, pageNumber));
      }
      return extractedTables.get(0);
    } finally {
      long timeElapsed = stopwatch.measureMillis();
      predictionMetricsCollector.recordTabulaExtractionDuration(timeElapsed);
    }
  }

  private PDDocument addPdfOcrText(PDDocument pdf, Integer pageNumber, OcrResult ocrResult) throws IOException {
    PDPage page = pdf.getPage(pageNumber - 1);
    if (!isPdfSearchable(pdf, pageNumber)) {
      Stopwatch stopwatch = new Stopwatch();
      InterpretedPage interpretedPage = ocrResult.getPages().get(pageNumber);
      List<SearchableTextTransformation> searchableTextTransformations =
              generateSearchableTextTransformations(pdf, page, interpretedPage);
      insertSearchableText(pdf, page, searchableTextTransformations);
      long timeElapsed = stopwatch.measureMillis();
      predictionMetricsCollector.recordTabulaTextTransformationDuration(timeElapsed);
    }
    return pdf;
  }

  /**
   * Calculates lines of text to write to the PDF.
   *
   * @param pdf                   - the PDF to add text into
   * @param page                  - the page of the PDF to add text into
   * @param interpretedPage       - the OCR output representing the text and locations of text in the pdf
   * @return the font size, position and text of each line to write
   * @throws IOException if the font cannot be loaded
   */
  List<SearchableTextTransformation> generateSearchableTextTransformations(
          PDDocument pdf,
          PDPage page,
          InterpretedPage interpretedPage
  ) throws IOException {
    // Load a font
    InputStream fontFile = getClass().getResourceAsStream("NotoMono-Regular.ttf");
    // For Monospace the font has to be monospace
    PDFont monospaceFont = PDType0Font.load(pdf, fontFile);

    double pageWidth = interpretedPage.getPageWidth();
    double pageHeight = interpretedPage.getPageHeight();
    double mediaBoxHeight = page.getMediaBox().getHeight();

    // Use the coordinates of each line of text to decide where it should go in the PDF.
    // The placement may not match the original pdf exactly, but it is close enough.
    return interpretedPage.getLines().stream().map(
            interpretedLine -> {
              List<InterpretedPoint> interpretedPoints = interpretedLine.getAnnotation();

              // Calculate minX and maxX of these lines... and maxY
              // The left and right borders give the line width and the bottom gives where to start writing
              Double minX = interpretedPoints.stream()
                      .map(XYCoordinate::getX)
                      .min(Comparator.naturalOrder())
                      .orElse(0D);
              Double maxX = interpretedPoints.stream()
                      .map(XYCoordinate::getX)
                      .max(Comparator.naturalOrder())
                      .orElse(Double.MAX_VALUE);
              Double maxY = interpretedPoints.stream()
                      .map(XYCoordinate::getY)
                      .max(Comparator.naturalOrder())
                      .orElse(Double.MAX_VALUE);

              String lineText = interpretedLine.getLineText();
              // Judge the average character width to be the width of the line divided by its number of characters
              double avgLineCharacterWidth = (maxX - minX) * pageWidth / lineText.length();

              // A monospace font gives every character a uniform width, so the line fits its width.
              // "Average font width" is given per 1000 units of font size, so the font size follows from the
              // ratio of the wanted character width to it.
              float fontSize = (float) (avgLineCharacterWidth / monospaceFont.getAverageFontWidth() * 1000);

              float newlineXOffset = (float) (minX * pageWidth);
              // PDF Coordinates we have the origin at the bottom left vs at the top left in tabula and docext, so
              // mediaBoxHeight - our height coordinate
              float newlineYOffset = (float) (mediaBoxHeight - maxY * pageHeight);

              return new SearchableTextTransformation(fontSize, newlineXOffset, newlineYOffset, lineText);
            }
    ).collect(Collectors.toList());
  }

  private void insertSearchableText(
          PDDocument pdf,
          PDPage page,
          List<SearchableTextTransformation> searchableTextTransformations
  ) throws IOException {
    // Load a font
    InputStream fontFile = getClass().getResourceAsStream("NotoMono-Regular.ttf");
    // For Monospace the font has to be monospace
    PDType0Font monospaceFont = PDType0Font.load(pdf, fontFile);

    PDPageContentStream pageContentStream = new PDPageContentStream(pdf, page);
    for (SearchableTextTransformation transformation : searchableTextTransformations) {
      pageContentStream.beginText();
      pageContentStream.setFont(monospaceFont, transformation.getFontSize());
      pageContentStream.newLineAtOffset(
              transformation.getNewlineXOffset(),
              transformation.getNewlineYOffset());
      try {
        pageContentStream.showText(transformation.getText());
      } catch (Throwable t) {
        LOG.warn(
                "Exception encountered when adding line text to document, falling back to replace unsupported characters", t);
        String sanitizedText = textSanitizer.sanitizeTextForFont(monospaceFont, transformation.getText());
        pageContentStream.showText(sanitizedText);
      }
      pageContentStream.endText();
    }

    pageContentStream.close();

    pdf.save(new BufferedOutputStream(new ByteArrayOutputStream()));
  }

  PageIterator loadDocumentPages(Long documentId, Integer pageNumber, OcrResult ocrResult)
          throws InvalidTalsatraDocumentException, PermissionsException, InvalidDocumentAttributesException, IOException {
    PDDocument pdfDocument;
    try (InputStream documentStream = contentServiceAdapter.getDocumentInputStream(documentId)) {
      pdfDocument = PDDocument.load(documentStream);
    }
    try {
      PDDocument ocrPdfDocument = addPdfOcrText(pdfDocument, pageNumber, ocrResult);
      ObjectExtractor tabulaExtractor = new ObjectExtractor(ocrPdfDocument);
      return new PageIterator(tabulaExtractor, ImmutableList.of(pageNumber));
    } catch (IOException | RuntimeException e) {
      pdfDocument.close();
      throw e;
    }
  }

  private boolean isPdfSearchable(PDDocument pdf, Integer pageNumber) throws IOException {
    // TODO - for now we'll ASSUME that if the page already has text then we won't add more. eventually would be
    // nice to just do things always regardless + use our existing OCR'd text when applicable.
    PdfTextDetector pdfTextDetector = new PdfTextDetector();
    return pdfTextDetector.isTextPresent(pdf, pageNumber);
  }

  static class SearchableTextTransformation {
    private final float fontSize;
    private final float newlineXOffset;
    private final float newlineYOffset;
    private final String text;

    SearchableTextTransformation(float fontSize, float newlineXOffset, float newlineYOffset, String text) {
      this.fontSize = fontSize;
      this.newlineXOffset = newlineXOffset;
      this.newlineYOffset = newlineYOffset;
      this.text = text;
    }

    public float getFontSize() {
      return fontSize;
    }

    public float getNewlineXOffset() {
      return newlineXOffset;
    }

    public float getNewlineYOffset() {
      return newlineYOffset;
    }

    public String getText() {
      return text;
    }
  }
}
