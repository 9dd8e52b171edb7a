// Stand-in for the host platform's filter of content listings by type (a mask of ContentConstants.TYPE_*).
package com.appiancorp.suiteapi.content;

public class ContentFilter {
  public static final ContentFilter DOCUMENTS = new ContentFilter(ContentConstants.TYPE_DOCUMENT);

  private final int typeMask;

  public ContentFilter(int typeMask) {
    this.typeMask = typeMask;
  }

  public int getTypeMask() {
    return typeMask;
  }
}
