/*
 * Turns a stored PDF into per-page OCR-style results by reading the file's own text and form data
 * instead of recognising images. downloadToContent fetches the document for a job, and interpret
 * reopens its stream with PDFBox and walks each page. For each page it merges word tokens from
 * TalsatraOcrGetWordsFromPdf with widget annotations: populated visible fields become key-value
 * pairs and tokens, and button fields become checkboxes resolved through the AcroForm tree. Every
 * box is scaled to the 0..1 page range with the origin at the top, and pages are keyed by their
 * 1-based number.
 */
package com.talsatra.documentunderstanding.client.appianocr;

import com.talsatra.documentunderstanding.client.ClientResponse;
import com.talsatra.documentunderstanding.client.service.TalsatraClient;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.talsatra.documentunderstanding.pdf.PdfInspector;
import com.talsatra.documentunderstanding.populate.InterpretedCheckbox;
import com.talsatra.documentunderstanding.populate.InterpretedDocKeyValuePair;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedToken;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.documentunderstanding.persistence.DocExtractJob;
import com.appiancorp.documentunderstanding.persistence.Vendor;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.util.Matrix;

/**
 * Talsatra OCR Client
 */
public class TalsatraOcrClient extends TalsatraClient {

    /**
     * Fixed confidence of 1 given to every key-value pair, field token and checkbox built here,
     * because their values are read straight from the PDF's form data.
     */
    private static final int MAX_CONFIDENCE = 1;

    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;

    public TalsatraOcrClient(DocumentUnderstandingContentServiceAdapter contentServiceAdapter) {
        this.contentServiceAdapter = contentServiceAdapter;
    }

    /**
     * Returns the job's document as a one-element list; attribute, document-validity and
     * permission failures become a retry response carrying the exception instead of being thrown.
     */
    @Override
    public ClientResponse<List<Document>> downloadToContent(DocExtractJob job, String vendorJobId) throws DocExtractionGenericException, TalsatraException {
        final List<Document> rawResults = new ArrayList<>();
        try {
            final Document doc = contentServiceAdapter.getDocument(job.getTalsatraDocId());
            rawResults.add(doc);
        } catch (InvalidDocumentAttributesException | InvalidTalsatraDocumentException | PermissionsException e) {
            return ClientResponse.retryResponseWithException(e);
        }
        return ClientResponse.buildResponse(rawResults);
    }

    @Override
    public OcrResult interpret(final List<Document> rawResponseDocuments) throws IOException, DocExtractionException {
        // Only the first document is read, so an empty list fails here with
        // IndexOutOfBoundsException.
        final long documentId = rawResponseDocuments.get(0).getId();
        // Try-with-resources closes the PDDocument and then the stream, even when page processing
        // throws.
        try (InputStream documentStream = contentServiceAdapter.getDocumentInputStream(documentId);
             PDDocument pdfDoc = PDDocument.load(documentStream)) {
            // Null when the PDF has no interactive form; checkboxes are then skipped, because they
            // are resolved through this form's field tree.
            PDAcroForm acroForm = pdfDoc.getDocumentCatalog().getAcroForm();
            Map<Integer, InterpretedPage> talsatraOcrInfo = new HashMap<>();
            // One stripper serves every page; each getInterpretedTokens call starts a fresh list,
            // so pages are handled one at a time.
            TalsatraOcrGetWordsFromPdf textStripper = new TalsatraOcrGetWordsFromPdf();
            for (int i = 0; i < pdfDoc.getNumberOfPages(); i++) {
                PDPage page = pdfDoc.getPages().get(i);
                List<InterpretedDocKeyValuePair> kvps = new ArrayList<>();
                List<InterpretedCheckbox> checkboxes = new ArrayList<>();
                // Get the page dimensions
                PDRectangle pageBox = page.getMediaBox();
                Matrix pageScaling = new Matrix();
                final float pageWidth = pageBox.getWidth();
                final float pageHeight = pageBox.getHeight();
                // Maps PDF user space to the 0..1 range, e.g. on a 612x792 page the point (306,
                // 396) becomes (0.5, 0.5).
                pageScaling.scale(1 / pageWidth, 1 / pageHeight);
                List<PDAnnotation> annotations = page.getAnnotations();
                List<PDAnnotation> textFields = getTextFields(annotations);

                List<PDAnnotation> checkBoxFields = getCheckBoxes(annotations);
                // A visible populated text or choice field can also pass getTextFields, so the
                // same field may appear both as a key-value pair and as a token.
                List<PDAnnotation> tokenFields = getFieldsToTreatAsTokens(annotations);
                // The stripper takes 1-based page numbers, and its list is mutable so field tokens
                // can be appended after the extracted words.
                List<InterpretedToken> interpretedTokens = textStripper.getInterpretedTokens(pdfDoc, i + 1);
                for (PDAnnotation pdAnnotation : textFields) {
                    kvps.add(processTextPDAnnotation(pdAnnotation, pageScaling));
                }
                for (PDAnnotation pdAnnotation : tokenFields) {
                    interpretedTokens.add(processFieldAsToken(pdAnnotation, pageScaling));
                }
                if (acroForm != null) {
                    // All button annotations reach here, but only those that resolve to PDCheckBox
                    // fields yield results; visibility is not checked for checkboxes.
                    for (PDAnnotation pdAnnotation : checkBoxFields) {
                        List<InterpretedCheckbox> interpretedCheckboxes = processCheckboxPDAnnotation(acroForm, pdAnnotation, pageScaling);
                        checkboxes.addAll(interpretedCheckboxes);
                    }
                }
                logPdfFieldMetrics(annotations);
                // The page keeps its raw size in points, while all coordinates inside it are
                // normalised.
                final InterpretedPage interpretedPage = InterpretedPage.builder(pageWidth, pageHeight)
                        .setKeyValuePairs(kvps).setCheckboxes(checkboxes).setTokens(interpretedTokens).build();
                talsatraOcrInfo.put(i + 1, interpretedPage);
            }
            return new OcrResult(talsatraOcrInfo);
        }
    }

    /**
     * Counts one metric per annotation whose own dictionary has an /FT name; the type is not
     * looked up on parent fields, so widgets that inherit it are not counted.
     */
    private void logPdfFieldMetrics(List<PDAnnotation> annotations) {
        for (PDAnnotation pdAnnotation : annotations) {
            COSBase fieldType = pdAnnotation.getCOSObject().getDictionaryObject(COSName.FT);
            if (fieldType instanceof COSName) {
                String fieldTypeName = ((COSName) fieldType).getName();
                ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.doc.fieldType."
                        + fieldTypeName);
            }
        }
    }

    private List<PDAnnotation> getCheckBoxes(final List<PDAnnotation> annotations) {
        return annotations.stream()
                .filter(item -> isEqualsFieldType(item, COSName.BTN))
                .collect(Collectors.toList());
    }

    /**
     * && binds tighter than ||, so the filter means visible and populated and of type TX or CH.
     */
    private List<PDAnnotation> getFieldsToTreatAsTokens(final List<PDAnnotation> annotations) {
        return annotations.stream()
                .filter(pdAnnotation -> isVisible(pdAnnotation)
                        && (isEqualsFieldType(pdAnnotation, COSName.TX) && isPopulated(pdAnnotation)
                        || isEqualsFieldType(pdAnnotation, COSName.CH) && isPopulated(pdAnnotation)))
                .collect(Collectors.toList());
    }

    /**
     * Compares the raw /FT entry against PdfInspector's allowed set, then requires a value and
     * visibility.
     */
    private List<PDAnnotation> getTextFields(final List<PDAnnotation> annotations) {
        return annotations.stream()
                .filter(pdAnnotation -> PdfInspector.ALLOWED_PDF_TEXT_FIELD_TYPES.contains(pdAnnotation.getCOSObject().getDictionaryObject(COSName.FT))
                        && isPopulated(pdAnnotation) && isVisible(pdAnnotation))
                .collect(Collectors.toList());
    }

    /**
     * Converts a populated form field into a token positioned at the field's rectangle.
     */
    private InterpretedToken processFieldAsToken(final PDAnnotation annotation, final Matrix transformMatrix) {
        COSDictionary cosObject = annotation.getCOSObject();
        final List<InterpretedPoint> interpretedPoints = getInterpretedPoints(annotation, transformMatrix);
        String tokenValue = cosObject.getString(COSName.V);
        // A choice field with several selections stores /V as an array, so getString gives no
        // usable text and the selections are joined instead.
        if (isEqualsFieldType(annotation, COSName.CH) && StringUtils.isBlank(tokenValue)) {
            tokenValue = getStringFromMultiValuedElement(cosObject);
        }
        return new InterpretedToken(tokenValue, MAX_CONFIDENCE, interpretedPoints);
    }

    /**
     * Joins each entry of the /V array with single spaces, e.g. [(Red) (Blue)] gives "Red Blue".
     */
    private String getStringFromMultiValuedElement(final COSDictionary cosObject) {
        COSArray selections = cosObject.getCOSArray(COSName.V);
        List<String> selectionsAsString = new ArrayList<>();
        for (int i = 0; i < selections.size(); i++) {
            String selection = selections.getString(i);
            selectionsAsString.add(selection);
        }
        return selectionsAsString.stream().collect(Collectors.joining(" "));
    }

    /**
     * The key is the field's partial /T name, not the dotted full name; the same rectangle points
     * serve as key, value and combined annotation.
     */
    private InterpretedDocKeyValuePair processTextPDAnnotation(final PDAnnotation annotation, final Matrix transformMatrix) {
        COSDictionary cosObject = annotation.getCOSObject();
        final String key = cosObject.getString(COSName.T);
        String value = cosObject.getString(COSName.V);
        if (isEqualsFieldType(annotation, COSName.CH) && StringUtils.isBlank(value)) {
            value = getStringFromMultiValuedElement(cosObject);
        }
        final List<InterpretedPoint> interpretedPoints = getInterpretedPoints(annotation, transformMatrix);
        return new InterpretedDocKeyValuePair.InterpretedDocKeyValuePairBuilder()
                .setConfidence(MAX_CONFIDENCE)
                .setKeyText(key)
                .setValueText(value)
                .setExactAnnotation(true)
                .setKeyAnnotation(interpretedPoints)
                .setValueAnnotation(interpretedPoints)
                .setKeyValueAnnotation(interpretedPoints)
                .build();

    }

    private List<InterpretedCheckbox> processCheckboxPDAnnotation(final PDAcroForm acroForm,
                                                                  final PDAnnotation annotation, final Matrix transformMatrix) {
        COSDictionary cosObject = annotation.getCOSObject();
        // The AcroForm is searched by full name, so the partial /T alone would not find nested
        // fields.
        final String key = getFullyQualifiedName(cosObject);

        // getField returns null when no field has that name; getTerminalCheckboxes then yields an
        // empty list.
        final PDField pdField = acroForm.getField(key);
        List<PDCheckBox> terminalCheckboxes = getTerminalCheckboxes(pdField);
        return terminalCheckboxes.stream()
                .map(pdCheckBox -> mapPdCheckboxToInterpretedCheckboxes(pdCheckBox, transformMatrix))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Walks /Parent links and joins names with dots, e.g. widget "yes" under "group" under "form"
     * gives "form.group.yes". No /T on the annotation gives null, and a parent without /T stops
     * the chain at the current key.
     */
    private String getFullyQualifiedName(final COSDictionary cosObject) {
        final String key = cosObject.getString(COSName.T);
        final COSBase parent = cosObject.getDictionaryObject(COSName.PARENT);
        if (key == null || !(parent instanceof COSDictionary)) {
            return key;
        }
        final String parentName = getFullyQualifiedName((COSDictionary) parent);
        return parentName == null ? key : parentName + "." + key;
    }

    /**
     * Builds one checkbox per widget of the field; every widget shares the field's checked state
     * and partial name, and each uses its own rectangle for both box arguments.
     */
    private List<InterpretedCheckbox> mapPdCheckboxToInterpretedCheckboxes(final PDCheckBox pdCheckBox, final Matrix transformMatrix) {
        boolean checkBoxValue = pdCheckBox.isChecked();
        String terminalCheckboxKey = pdCheckBox.getCOSObject().getString(COSName.T);
        return pdCheckBox.getWidgets().stream()
                .map(pdAnnotationWidget -> getInterpretedPoints(pdAnnotationWidget, transformMatrix))
                .map(interpretedPoints -> new InterpretedCheckbox(terminalCheckboxKey, checkBoxValue,
                        MAX_CONFIDENCE, interpretedPoints, interpretedPoints)
                ).collect(Collectors.toList());
    }

    /**
     * Depth-first search of the field tree; radio buttons, push buttons, other terminal fields and
     * null all yield an empty list.
     */
    private List<PDCheckBox> getTerminalCheckboxes(final PDField pdField) {
        if (pdField instanceof PDCheckBox) {
            return Collections.singletonList(((PDCheckBox) pdField));
        } else if (pdField instanceof PDNonTerminalField) {
            return ((PDNonTerminalField) pdField).getChildren().stream()
                    .map(this::getTerminalCheckboxes)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Scales the annotation rectangle to the page, then flips y with 1 - y so 0 is the top edge.
     * Points run clockwise from top-left. For example, a rectangle x 61.2..122.4, y 712.8..792 on
     * a 612x792 page scales to x 0.1..0.2, y 0.9..1.0 and gives (0.1,0), (0.2,0), (0.2,0.1),
     * (0.1,0.1).
     */
    private List<InterpretedPoint> getInterpretedPoints(final PDAnnotation annotation, final Matrix transformMatrix) {
        PDRectangle rectangle = annotation.getRectangle();
        List<InterpretedPoint> interpretedPoints = new ArrayList<>();
        Rectangle2D transformedRectangle = rectangle.transform(transformMatrix).getBounds2D();
        interpretedPoints.add(new InterpretedPoint(transformedRectangle.getMinX(), 1 - transformedRectangle.getMaxY()));
        interpretedPoints.add(new InterpretedPoint(transformedRectangle.getMaxX(), 1 - transformedRectangle.getMaxY()));
        interpretedPoints.add(new InterpretedPoint(transformedRectangle.getMaxX(), 1 - transformedRectangle.getMinY()));
        interpretedPoints.add(new InterpretedPoint(transformedRectangle.getMinX(), 1 - transformedRectangle.getMinY()));
        return interpretedPoints;
    }

    /**
     * True for a non-blank string /V; otherwise true only when /Opt is present and /V is a
     * non-empty array. An array /V without /Opt, a blank string or a missing /V gives false.
     */
    boolean isPopulated(PDAnnotation pdAnnotation) {
        COSDictionary cosObject = pdAnnotation.getCOSObject();
        if (!cosObject.containsKey(COSName.V)) {
            return false;
        }
        if (StringUtils.isNotBlank(cosObject.getString(COSName.V))) {
            return true;
        }
        if (cosObject.containsKey(COSName.OPT)) {
            COSArray cosArr = cosObject.getCOSArray(COSName.V);
            return cosArr != null && cosArr.size() > 0;
        }
        return false;
    }

    /**
     * Annotations flagged Hidden or NoView are treated as not shown on the page.
     */
    private boolean isVisible(PDAnnotation pdAnnotation) {
        return !pdAnnotation.isHidden() && !pdAnnotation.isNoView();
    }

    private boolean isEqualsFieldType(PDAnnotation item, COSName fieldType) {
        return fieldType.equals(item.getCOSObject().getCOSName(COSName.FT));
    }

    /**
     * The job's own id serves as both the vendor job id string and the numeric id.
     */
    @Override
    public DownloadMessageToken buildDownloadMessageTokenForJob(DocExtractJob job) {
        Long talsatraJobId = job.getId();
        return new DownloadMessageToken(getVendor(), String.valueOf(talsatraJobId), talsatraJobId);
    }

    @Override
    public Vendor getVendor() {
        return Vendor.TALSATRA;
    }
}
