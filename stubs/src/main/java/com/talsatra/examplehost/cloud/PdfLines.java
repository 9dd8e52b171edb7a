// Part of the cloud stand-ins: reads the text lines of a PDF page with PDFBox, each a list of words with
// their boxes as fractions of the unrotated page, from its top left.
package com.talsatra.examplehost.cloud;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

final class PdfLines extends PDFTextStripper {
  private final List<List<Box>> lines = new ArrayList<>();
  private List<Box> line = new ArrayList<>();

  /** A word (or a run of words) with its box: left, top, right, bottom. */
  record Box(String text, double left, double top, double right, double bottom) {
    static Box of(List<Box> words) {
      return new Box(words.stream().map(Box::text).collect(Collectors.joining(" ")),
          words.stream().mapToDouble(Box::left).min().orElse(0), words.stream().mapToDouble(Box::top).min().orElse(0),
          words.stream().mapToDouble(Box::right).max().orElse(0), words.stream().mapToDouble(Box::bottom).max().orElse(0));
    }
  }

  PdfLines() throws IOException {
    setSortByPosition(true);
  }

  List<List<Box>> linesOf(PDDocument pdf, int pageNumber) throws IOException {
    lines.clear();
    setStartPage(pageNumber);
    setEndPage(pageNumber);
    writeText(pdf, Writer.nullWriter());
    endLine();
    return new ArrayList<>(lines);
  }

  /**
   * PDFTextStripper's own writeString writes the text to its output; this one ignores the text
   * argument and builds word boxes from the glyph positions instead, starting a new word at each
   * blank glyph.
   */
  @Override
  protected void writeString(String text, List<TextPosition> positions) {
    List<TextPosition> word = new ArrayList<>();
    for (TextPosition position : positions) {
      if (position.getUnicode().isBlank()) {
        addWord(word);
        word = new ArrayList<>();
      } else {
        word.add(position);
      }
    }
    addWord(word);
  }

  private void addWord(List<TextPosition> glyphs) {
    if (glyphs.isEmpty()) {
      return;
    }
    float width = glyphs.get(0).getPageWidth();
    float height = glyphs.get(0).getPageHeight();
    line.add(new Box(glyphs.stream().map(TextPosition::getUnicode).collect(Collectors.joining()),
        glyphs.stream().mapToDouble(g -> g.getXDirAdj() / width).min().orElse(0),
        glyphs.stream().mapToDouble(g -> (g.getYDirAdj() - g.getHeightDir()) / height).min().orElse(0),
        glyphs.stream().mapToDouble(g -> (g.getXDirAdj() + g.getWidthDirAdj()) / width).max().orElse(0),
        glyphs.stream().mapToDouble(g -> g.getYDirAdj() / height).max().orElse(0)));
  }

  private void endLine() {
    if (!line.isEmpty()) {
      lines.add(line);
      line = new ArrayList<>();
    }
  }

  /**
   * The default writes its separator string to the output; here a line separator, like a paragraph
   * or page end, only closes the current line.
   */
  @Override
  protected void writeLineSeparator() {
    endLine();
  }

  @Override
  protected void writeParagraphEnd() {
    endLine();
  }

  @Override
  protected void writePageEnd() {
    endLine();
  }
}
