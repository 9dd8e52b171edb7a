// Stand-in for the host platform's timestamp value: milliseconds since the epoch.
package com.appiancorp.core.data;

import java.time.Instant;

public final class TimestampWithTimezone {
  private final long timestamp;

  public TimestampWithTimezone(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimestampWithTimezone && ((TimestampWithTimezone) o).timestamp == timestamp;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(timestamp);
  }

  @Override
  public String toString() {
    return Instant.ofEpochMilli(timestamp).toString();
  }
}
