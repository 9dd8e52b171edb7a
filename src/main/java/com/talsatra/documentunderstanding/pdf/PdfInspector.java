package com.talsatra.documentunderstanding.pdf;

import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspects PDFs for metadata (e.g. whether they're fillable)
 */
public class PdfInspector {
    private static final Logger LOG = LoggerFactory.getLogger(PdfInspector.class);
    public static final List<COSName> ALLOWED_PDF_TEXT_FIELD_TYPES = ImmutableList.of(COSName.TX, COSName.CH);
    private static final List<COSName> ALLOWED_PDF_FIELD_CHECK_FIELD_TYPES = ImmutableList.of(COSName.BTN);
    private static final List<COSName> ALLOWED_PDF_FIELD_TYPES = Stream.concat(
            ALLOWED_PDF_TEXT_FIELD_TYPES.stream(), ALLOWED_PDF_FIELD_CHECK_FIELD_TYPES.stream()
    ).collect(Collectors.toList());

    private final PdfTextDetectorSupplier pdfTextDetectorSupplier;

    public PdfInspector(PdfTextDetectorSupplier pdfTextDetectorSupplier) {
        this.pdfTextDetectorSupplier = pdfTextDetectorSupplier;
    }

    public PdfType determinePdfType(Supplier<InputStream> inputStreamSupplier) {
        MemoryUsageSetting memUsageSetting = MemoryUsageSetting.setupTempFileOnly();
        try (
                InputStream inputStream = inputStreamSupplier.get();
                PDDocument pdDocument = PDDocument.load(inputStream, memUsageSetting)
        ) {
            return determinePdfType(pdDocument);
        } catch (Exception e) {
            LOG.warn("Unable to inspect document InputStream", e);
            return PdfType.UNKNOWN;
        }
    }

    private PdfType determinePdfType(PDDocument pdDocument) {
        if (isDocumentFillable(pdDocument)) {
            return PdfType.FILLABLE;
        }

        for (int i = 1; i <= pdDocument.getNumberOfPages(); i++) {
            // stop at the first page that contains text
            if (isPageSearchable(pdDocument, i)) {
                return PdfType.SEARCHABLE;
            }
        }

        return PdfType.FLAT_IMAGE;
    }

    private boolean isDocumentFillable(PDDocument document) {
        PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
        List<PDField> fields = null == acroForm ? new ArrayList<>() : acroForm.getFields();
        return hasFields(fields);
    }

    private boolean isPageSearchable(PDDocument pdDocument, final int pageNumber) {
        PdfTextDetector pdfTextDetector = pdfTextDetectorSupplier.get();

        if (pdfTextDetector == null) {
            return false;
        }

        return pdfTextDetector.isTextPresent(pdDocument, pageNumber);
    }

    /*
     * returns
     *    true: doc is fillable
     *    false: doc is not fillable
     *    empty: we were unable to determine the fillability of the doc
     */
    public Optional<Boolean> isFillable(Supplier<InputStream> inputStreamSupplier) {
        MemoryUsageSetting memUsageSetting = MemoryUsageSetting.setupTempFileOnly();
        try (InputStream inputStream = inputStreamSupplier.get();
             PDDocument pdfDoc = PDDocument.load(inputStream, memUsageSetting)) {
            return Optional.of(isDocumentFillable(pdfDoc));
        } catch (Exception e) {
            LOG.warn("Failed to scan document for PDF fields. Defaulting to flattened doc", e);
            return Optional.empty();
        }
    }

    /**
     * Recursively checks a List of {@link PDField}s for children or pdTextField with values.
     *
     * @param fields list of {@link PDField}s for the current level of the field hierarchy
     * @return true if fields exist with data/user input
     */
    private boolean hasFields(List<PDField> fields) {
        for (PDField pdField : fields) {
            if (pdField instanceof PDTerminalField && checkPDField(pdField)) {
                return true;
            }
            if (pdField instanceof PDNonTerminalField && hasFields(((PDNonTerminalField) pdField).getChildren())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that fields have a value and are of an accepted input field type.
     *
     * @param pdField A single {@link PDField}
     * @return true if {@link PDField} is an acceptable type (text field, checkbox, etc) with a value
     */
    private boolean checkPDField(PDField pdField) {
        boolean fieldHasValue = StringUtils.isNotBlank(pdField.getValueAsString());
        boolean containsInputFields = ALLOWED_PDF_FIELD_TYPES.contains(pdField.getCOSObject().getDictionaryObject(COSName.FT));
        return fieldHasValue && containsInputFields;
    }
}
