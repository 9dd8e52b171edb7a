// Stand-in for the host platform's expression constants: booleans are stored as 1 and 0.
package com.appiancorp.core;

public final class Constants {
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
