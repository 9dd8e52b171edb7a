/*
 * Merges several interpreted tokens into one. Callers add tokens in reading order, call build to
 * get the combined token, then call clearTokens to start the next group. The text is concatenated
 * and its whitespace normalised, the confidence is averaged, and the annotation points are
 * gathered in order.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.InterpretedToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GoogleInterpretedTokenBuilder {

    /**
     * clearTokens replaces this list rather than emptying it, so a list returned earlier by
     * getTokens keeps its old contents.
     */
    private List<InterpretedToken> tokens = new ArrayList<>();
    public static final String NEW_LINE_CHAR = "\n";
    public static final String SPACE_CHAR = " ";

    public GoogleInterpretedTokenBuilder() {

    }

    public GoogleInterpretedTokenBuilder addToken(InterpretedToken token) {
        this.tokens.add(token);
        return this;
    }

    public List<InterpretedToken> getTokens() {
        return this.tokens;
    }

    public void clearTokens() {
        tokens = new ArrayList<>();
    }

    public InterpretedToken build() {
        String tokenText = this.cleanSpaces(this.tokens.stream()
                .map(InterpretedToken::getTokenText)
                .collect(Collectors.joining(""))
        );
        // An empty builder produces confidence 0.0, empty text and no annotation points.
        double confidence = this.tokens.stream().mapToDouble(InterpretedToken::getConfidence).average().orElse(0.00);
        List<InterpretedPoint> annotation = this.tokens.stream()
                .map(InterpretedToken::getAnnotation)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());


        return new InterpretedToken(tokenText, confidence, annotation);
    }

    String cleanSpaces(String string) {
        // Newlines become spaces, the ends are trimmed and inner runs of whitespace collapse to
        // one space, so "a\n  b " becomes "a b".
        return StringUtils.normalizeSpace(StringUtils.stripToEmpty(string.replace("\n", " ")));
    }
}
