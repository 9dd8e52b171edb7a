/*
 * Holds one immutable reconciliation, linking a CDT qualified name and field name to a key text,
 * optionally with a bounding box and page. The normalized key is derived once at construction.
 * Equality and hashing cover every field except mappingType, and getId is derived from the hash,
 * so equal entries share an id.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;
import com.talsatra.documentunderstanding.prediction.MappingType;
import com.talsatra.documentunderstanding.prediction.PositionalEntry;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class ReconciledEntry implements PositionalEntry {
  private final String cdtQName;
  /**
   * Name of the CDT field this reconciliation is for.
   */
  private final String cdtFieldName;

  /**
   * Used for exact matching. Its space-normalized, lower-cased form is used for fuzzy matching.
   */
  private final String reconciledKey;
  /**
   * Derived from reconciledKey: normalizeSpace trims and collapses inner whitespace, then the
   * result is lower-cased, so "  Invoice   No " becomes "invoice no"; null stays null.
   */
  private final String reconciledKeyNormalized;
  /**
   * Not part of equals or hashCode, so entries differing only in mapping type are equal.
   */
  private final MappingType mappingType;
  private final AnnotationBoundingBox annotationBoundingBox;
  private final Integer page;

  public ReconciledEntry(
      String cdtQName,
      String cdtFieldName,
      String reconciledKey,
      MappingType mappingType,
      AnnotationBoundingBox annotationBoundingBox,
      int page
  ) {

    this.cdtQName = cdtQName;
    this.cdtFieldName = cdtFieldName;
    this.reconciledKey = reconciledKey;
    this.reconciledKeyNormalized = reconciledKey == null ? null : StringUtils.normalizeSpace(this.reconciledKey).toLowerCase();
    this.mappingType = mappingType;
    this.annotationBoundingBox = annotationBoundingBox;
    this.page = page;
  }

  public ReconciledEntry(
      String cdtQName,
      String cdtFieldName,
      String reconciledKey,
      MappingType mappingType
  )  {
    // Entries built this way have no bounding box and page 0.
    this(cdtQName, cdtFieldName, reconciledKey, mappingType, null, 0);
  }

  @Override
  public String getCdtQName() {
    return cdtQName;
  }

  @Override
  public String getCdtFieldName() {
    return cdtFieldName;
  }

  public String getReconciledKey() {
    return reconciledKey;
  }

  public String getReconciledKeyNormalized() {
    return reconciledKeyNormalized;
  }

  public MappingType getMappingType() {
    return mappingType;
  }

  /**
   * Two unequal entries can still share an id, because hash codes can collide.
   */
  public String getId() {
    return Integer.toString(hashCode());
  }

  @Override
  public AnnotationBoundingBox getAnnotationBoundingBox() {
    return annotationBoundingBox;
  }

  @Override
  public Integer getPage() {
    return page;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReconciledEntry that = (ReconciledEntry) o;
    // mappingType is deliberately absent here and from hashCode, keeping the two consistent.
    return Objects.equals(cdtQName, that.cdtQName) && Objects.equals(cdtFieldName, that.cdtFieldName) && Objects.equals(reconciledKey, that.reconciledKey) && Objects.equals(reconciledKeyNormalized, that.reconciledKeyNormalized) && Objects.equals(
        annotationBoundingBox, that.annotationBoundingBox) && Objects.equals(page, that.page);
  }

  @Override
  public int hashCode() {
    return Objects.hash(cdtQName, cdtFieldName, reconciledKey, reconciledKeyNormalized, annotationBoundingBox, page);
  }
}
