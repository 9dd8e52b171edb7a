/*
 * Holds one OCR token as key data of type TOKEN, whose extracted value is the token text itself.
 * fromInterpretedToken builds it from an interpreted token by turning the token's annotation
 * points into a bounding box, and equality adds that value to the superclass comparison.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;

import java.util.Objects;

public final class TokenData extends KeyData {

  private String tokenExtractedValue;

  public TokenData(final String key, final Integer pageNum, final Integer indexOnPage, final double confidence,
      final AnnotationBoundingBox annotationBoundingBox) {
    super(key, pageNum, indexOnPage, confidence, AnnotationType.TOKEN, annotationBoundingBox);
    // The key and the extracted value start out equal, because a token's text is its own value.
    tokenExtractedValue = key;
  }

  @Override
  public String getExtractedValue() {
      return tokenExtractedValue;
  }

  public static final TokenData fromInterpretedToken(InterpretedToken token, Integer pageIndex, Integer indexInPage) {
    return new TokenData(token.getTokenText(), pageIndex, indexInPage, token.getConfidence(),
            AnnotationBoundingBox.fromInterpretedPoints(token.getAnnotation()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    TokenData tokenData = (TokenData) o;
    // Both the superclass fields and this value must match, consistent with hashCode.
    return Objects.equals(tokenExtractedValue, tokenData.tokenExtractedValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), tokenExtractedValue);
  }
}
