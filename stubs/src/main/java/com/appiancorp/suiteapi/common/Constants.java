// Stand-in for the host platform's public API constants: the sort orders of paged listings.
package com.appiancorp.suiteapi.common;

public final class Constants {
  public static final Integer SORT_ORDER_ASCENDING = 0;
  public static final Integer SORT_ORDER_DESCENDING = 1;

  private Constants() {
  }
}
