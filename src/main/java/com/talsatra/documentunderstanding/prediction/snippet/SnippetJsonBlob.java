/*
 * Holds the JSON payload of one stored snippet: its page and its annotation boxes. The constructor
 * is package-private, and SnippetPrediction fills instances through Gson, so page may be null when
 * the JSON leaves it out.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;

import java.util.List;

public class SnippetJsonBlob {

  private final Integer page;
  private final List<AnnotationBoundingBox> annotationCoordinates;

  SnippetJsonBlob(final Integer page,
      final List<AnnotationBoundingBox> annotationCoordinates) {
    this.page = page;
    this.annotationCoordinates = annotationCoordinates;
  }

  public Integer getPage() {
    return page;
  }

  public List<AnnotationBoundingBox> getAnnotationCoordinates() {
    return annotationCoordinates;
  }

}
