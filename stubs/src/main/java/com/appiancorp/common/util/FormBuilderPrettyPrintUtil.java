// Stand-in for the host platform's form builder helper that turns a field name into a label: words are
// split at underscores, dashes, spaces, lower-to-upper case changes and letter-digit changes, and each
// word starts with a capital ("invoiceNumber" and "invoice_number" give "Invoice Number").
package com.appiancorp.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class FormBuilderPrettyPrintUtil {
  private static final String WORD_BOUNDARY =
      "[_\\-\\s]+|(?<=\\p{Ll})(?=\\p{Lu})|(?<=\\p{Lu})(?=\\p{Lu}\\p{Ll})|(?<=\\p{L})(?=\\p{N})|(?<=\\p{N})(?=\\p{L})";

  private FormBuilderPrettyPrintUtil() {
  }

  public static String prettyPrint(String name) {
    if (name == null) {
      return null;
    }
    return Arrays.stream(name.trim().split(WORD_BOUNDARY))
        .filter(word -> !word.isEmpty())
        .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
        .collect(Collectors.joining(" "));
  }
}
