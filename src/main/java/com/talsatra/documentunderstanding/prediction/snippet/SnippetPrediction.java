/*
 * Represents one stored snippet entry: the datatype name, the field name, and the parsed JSON blob
 * of page and annotation boxes. The constructor parses the blob with a shared Gson. Equality,
 * hashing and the id all rely on re-serializing that blob, and the positional getters read page
 * and box from it.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.boundingbox.BoundingBoxCoordinates;
import com.talsatra.documentunderstanding.boundingbox.BoundingBoxUtilities;
import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;
import com.talsatra.documentunderstanding.prediction.PositionalEntry;
import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

public final class SnippetPrediction implements PositionalEntry {

  /**
   * One static Gson instance serves all instances. Gson is thread-safe, so it can be shared.
   */
  private static final Gson gson = new Gson();

  private final String cdtQName;
  private final String cdtFieldName;
  private final SnippetJsonBlob jsonBlob;

  public SnippetPrediction(final String cdtQName,
      final String cdtFieldName,
      final String jsonBlob) {
    this.cdtQName = cdtQName;
    this.cdtFieldName = cdtFieldName;
    // A null or empty JSON string leaves jsonBlob null, which is why the positional getters check
    // for null.
    this.jsonBlob = gson.fromJson(jsonBlob, SnippetJsonBlob.class);
  }

  @Override
  public String getCdtQName() {
    return cdtQName;
  }

  @Override
  public String getCdtFieldName() {
    return cdtFieldName;
  }

  public SnippetJsonBlob getJsonBlob() {
    return jsonBlob;
  }

  /**
   * The parsed blob is re-serialized, so two inputs that differ only in whitespace produce the
   * same string.
   */
  public String getJsonBlobAsString() {
    return gson.toJson(jsonBlob);
  }

  /**
   * The id is derived from hashCode, so equal predictions always get the same id.
   */
  public String getId() {
    return Integer.toString(hashCode());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SnippetPrediction that = (SnippetPrediction) o;
    // The blob is compared by its re-serialized JSON rather than by SnippetJsonBlob identity,
    // because SnippetJsonBlob does not override equals.
    return Objects.equals(cdtQName, that.cdtQName) &&
        Objects.equals(cdtFieldName, that.cdtFieldName) &&
        Objects.equals(getJsonBlobAsString(), that.getJsonBlobAsString());
  }

  @Override
  public int hashCode() {
    return Objects.hash(cdtQName, cdtFieldName, getJsonBlobAsString());
  }

  @Override
  public BoundingBoxCoordinates getAnnotationBoundingBox() {
    // With no blob there are no coordinates, and null is returned instead of a box.
    if (jsonBlob == null) {
      return null;
    }
    final List<AnnotationBoundingBox> selectionBoundingBoxes = jsonBlob.getAnnotationCoordinates();
    // All annotation boxes are collapsed into one box that encloses them all.
    return BoundingBoxUtilities.computeMinimumBoundingBox(selectionBoundingBoxes);

  }

  @Override
  public Integer getPage() {
    if (jsonBlob == null) {
      return null;
    }
    return jsonBlob.getPage();
  }

}
