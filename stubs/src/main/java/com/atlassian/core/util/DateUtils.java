// Stand-in for the date utilities library's DateUtils: only the Duration units the code names.
package com.atlassian.core.util;

public final class DateUtils {
  private DateUtils() {
  }

  public enum Duration {
    SECOND(1000L),
    HOUR(60L * 60 * 1000);

    private final long milliseconds;

    Duration(long milliseconds) {
      this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
      return milliseconds;
    }
  }
}
