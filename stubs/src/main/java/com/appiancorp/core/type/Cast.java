// Stand-in for the host platform's casts between its storage and Java: timestamps are already Java time.
package com.appiancorp.core.type;

public final class Cast {
  private Cast() {
  }

  public static long toJavaTimestamp(long timestamp) {
    return timestamp;
  }
}
