// Stand-in for the host platform's ids of its built-in types. A list type's id is its element's plus LIST.
package com.appiancorp.type;

public final class TalsatraTypeLong {
  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long BOOLEAN = 4L;
  public static final Long TIMESTAMP = 5L;
  public static final Long DOCUMENT = 6L;
  public static final Long FOLDER = 7L;
  public static final Long ENCRYPTED_TEXT = 8L;
  public static final Long MAP = 9L;
  public static final Long DICTIONARY = 10L;
  public static final Long VARIANT = 11L;
  public static final long LIST = 1_000_000L;

  private TalsatraTypeLong() {
  }
}
