/*
 * Accumulates tokens and merges them into one token whose text is the tokens' text joined and
 * whitespace-normalized. Its confidence is their mean and its annotation holds all their points in
 * order. build does not empty the builder, so clearTokens must be called before starting the next
 * group.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GoogleInterpretedTokenBuilder {
  private List<InterpretedToken> tokens = new ArrayList<>();
  public static final String NEW_LINE_CHAR = "\n";
  public static final String SPACE_CHAR = " ";

  public GoogleInterpretedTokenBuilder addToken(InterpretedToken token) {
    this.tokens.add(token);
    return this;
  }

  public List<InterpretedToken> getTokens() {
    return tokens;
  }

  public void clearTokens() {
    // Swaps in a new list rather than clearing, so a list earlier returned by getTokens keeps its
    // tokens.
    this.tokens = new ArrayList<>();
  }

  public InterpretedToken build() {
    // Text is joined without separators, so spacing comes only from the tokens themselves;
    // "Hello\n" plus "world" becomes "Hello world".
    String tokenText = cleanSpaces(tokens.stream().map(InterpretedToken::getTokenText).collect(Collectors.joining("")));
    // Plain unweighted mean; an empty builder yields confidence 0.0.
    double confidence = tokens.stream().mapToDouble(InterpretedToken::getConfidence).average().orElse(0.0);
    List<InterpretedPoint> annotation = tokens.stream().map(InterpretedToken::getAnnotation).flatMap(Collection::stream).collect(Collectors.toList());
    return new InterpretedToken(tokenText, confidence, annotation);
  }

  String cleanSpaces(String string) {
    return StringUtils.normalizeSpace(StringUtils.stripToEmpty(string.replace(NEW_LINE_CHAR, SPACE_CHAR)));
  }
}
