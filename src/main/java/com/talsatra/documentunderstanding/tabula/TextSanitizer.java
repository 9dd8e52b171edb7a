package com.talsatra.documentunderstanding.tabula;

import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class TextSanitizer {
  //replaces every character the font cannot measure with the replacement character
  String sanitizeTextForFont(PDType0Font font, String text) {
    char[] chars = text.toCharArray();
    for (char c : chars) {
      String charString = String.valueOf(c);
      try {
        font.getStringWidth(charString);
      } catch (Throwable t) {
        text = text.replace(charString, "\uFFFD");
      }
    }

    return text;
  }
}
