/*
 * Extracts word tokens with normalised bounding boxes from one PDF page by hooking PDFBox's
 * text-stripping pass. getInterpretedTokens limits the range to one page, runs writeText into a
 * discarded buffer, and returns the tokens that writeString pushes into the shared
 * interpretedTokens field. Because that field is replaced on each call, one instance handles one
 * page at a time.
 */
package com.talsatra.documentunderstanding.client.appianocr;

import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedToken;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Get Words From PDF
 */
public class TalsatraOcrGetWordsFromPdf extends PDFTextStripper {

    /**
     * Replaced by each getInterpretedTokens call and filled only while writeText runs.
     */
    private List<InterpretedToken> interpretedTokens;

    private static final Logger LOG = Logger.getLogger(TalsatraOcrGetWordsFromPdf.class);

    public TalsatraOcrGetWordsFromPdf() throws IOException {
        // Position sorting emits text in visual reading order rather than content-stream order.
        setSortByPosition(true);
        setLineSeparator(getWordSeparator());
    }

    public List<InterpretedToken> getInterpretedTokens(PDDocument doc, int page) {
        interpretedTokens = new ArrayList<>();
        setStartPage(page);
        setEndPage(page);

        // The written text is thrown away; only the tokens gathered by writeString are used.
        Writer dummyOutput = new OutputStreamWriter(new ByteArrayOutputStream(), Charsets.UTF_8);
        try {
            writeText(doc, dummyOutput);
        } catch (IOException e) {
            // On failure the error is logged and whatever tokens were gathered so far are
            // returned, possibly none.
            LOG.error(e);
        }

        return interpretedTokens;
    }

    /**
     * Override the default functionality of PDFTextStripper.
     */
    @Override
    protected void writeString(String string, List<TextPosition> textPositions) {
        if (textPositions.isEmpty()) {
            return;
        }
        TextPosition firstTextPosition = textPositions.get(0);
        float pageHeight = firstTextPosition.getPageHeight();
        float pageWidth = firstTextPosition.getPageWidth();
        StringBuilder tokenBuilder = new StringBuilder();
        // Bounds start inverted (min at the page size, max at 0) so the first glyph of a word sets
        // them.
        float minX = pageWidth;
        float maxX = 0;
        float minY = pageHeight;
        float maxY = 0;
        for (int i = 0; i < textPositions.size(); i++) {
            TextPosition text = textPositions.get(i);
            if (!text.getUnicode().equals(getWordSeparator())) {
                tokenBuilder.append(text.getUnicode());
                minX = Math.min(minX, text.getX());
                // TextPosition y is measured from the top at the baseline, so y minus height is
                // the glyph top and no flip is needed.
                minY = Math.min(minY, text.getY() - text.getHeight());
                maxX = Math.max(maxX, text.getX() + text.getWidth());
                maxY = Math.max(maxY, text.getY());
            }
            // A word ends at a separator glyph or at the last glyph; separators alone produce no
            // token.
            if (text.getUnicode().equals(getWordSeparator()) || i == textPositions.size() - 1) {
                if (tokenBuilder.length() > 0) {
                    minX /= pageWidth;
                    maxX /= pageWidth;
                    minY /= pageHeight;
                    maxY /= pageHeight;
                    // Corners are normalised to the page, e.g. x 100..130 and y 80..92 on a
                    // 500x1000 page give 0.2..0.26 and 0.08..0.092. They are listed top-left,
                    // bottom-right, bottom-left, top-right.
                    interpretedTokens.add(new InterpretedToken(tokenBuilder.toString(), 1.0,
                            ImmutableList.of(
                                    new InterpretedPoint(minX, minY),
                                    new InterpretedPoint(maxX, maxY),
                                    new InterpretedPoint(minX, maxY),
                                    new InterpretedPoint(maxX, minY)
                            )));
                    // Reset so the next word starts with empty text and inverted bounds.
                    tokenBuilder = new StringBuilder();
                    minX = pageWidth;
                    maxX = 0;
                    minY = pageHeight;
                    maxY = 0;
                }
            }
        }
    }
}
