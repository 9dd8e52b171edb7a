// Stand-in for the host platform's stopwatch: measures the time elapsed since it was created.
package com.appiancorp.common.monitoring;

public class Stopwatch {
  private final long startNanos = System.nanoTime();

  public long measureMillis() {
    return (System.nanoTime() - startNanos) / 1_000_000;
  }
}
