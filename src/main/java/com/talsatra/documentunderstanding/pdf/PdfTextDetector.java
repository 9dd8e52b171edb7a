/*
 * Detects whether one PDF page holds any non-blank text by running PDFBox text extraction over
 * just that page and watching the strings it emits. isTextPresent clears a flag, narrows the page
 * range, and runs the extraction; writeString sets the flag as text arrives. The flag and the page
 * range live on the instance, so two calls running at once on one instance would share them.
 */
package com.talsatra.documentunderstanding.pdf;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfTextDetector extends PDFTextStripper {
    private static final Logger LOG = LoggerFactory.getLogger(PdfTextDetector.class);

    private boolean textDetected;

    public PdfTextDetector() throws IOException {
    }

    public boolean isTextPresent(PDDocument doc, final int page) {
        // The reset is needed because an instance may be reused for several pages; without it,
        // text found on an earlier page would make this page report true.
        textDetected = false;

        setStartPage(page);
        setEndPage(page);

        // The extracted text itself is thrown away; only the side effect in writeString matters.
        Writer dummyOutput = new OutputStreamWriter(new ByteArrayOutputStream(), Charsets.UTF_8);
        try {
            writeText(doc, dummyOutput);
        } catch (IOException e) {
            LOG.error("Unable to detect the text on page [{}]", page, e);
        }

        return textDetected;
    }

    @Override
    protected void writeString(String string, List<TextPosition> textPositions) {
        // Strings that are whitespace-only or carry no glyph positions do not count as text.
        if (!textPositions.isEmpty() && !string.trim().isEmpty()) {
            textDetected = true;
        }
    }
}
