// Stand-in for the host platform's content constants: the root folder, the content types (also the bits
// of a type mask), name-uniqueness levels, the current-version marker and the sort columns of listings.
package com.appiancorp.suiteapi.content;

public final class ContentConstants {
  public static final Long KNOWLEDGE_ROOT = 1L;

  public static final int TYPE_DOCUMENT = 1;
  public static final int TYPE_FOLDER = 2;

  /** No uniqueness asked for a new item's name; any other level asks for a name unique in its folder. */
  public static final Integer UNIQUE_NONE = 0;

  /** Each item here has one version: this marker and its number, 0, both name it. */
  public static final Integer VERSION_CURRENT = -1;

  public static final Integer COLUMN_CREATED_TIMESTAMP = 1;

  private ContentConstants() {
  }
}
