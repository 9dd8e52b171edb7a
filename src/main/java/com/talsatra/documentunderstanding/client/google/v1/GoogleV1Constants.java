/*
 * Holds the form processor display-name prefix and two Document AI permission strings, and builds
 * a default display name by appending a random UUID to the prefix, so each call gives a different
 * name.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import java.util.UUID;

public final class GoogleV1Constants {

  public static final String FORM_PROCESSOR_DISPLAY_NAME_PREFIX = "TALSATRA_FORM_PROCESSOR_";

  public static final String CREATE_PROCESSOR_PERMISSION = "documentai.processors.create";
  public static final String LIST_PROCESSORS_PERMISSION = "documentai.processors.list";

  // Constants holder, not instantiable
  private GoogleV1Constants() {
  }

  public static String getDefaultFormProcessorDisplayName() {
    return FORM_PROCESSOR_DISPLAY_NAME_PREFIX + UUID.randomUUID();
  }

}
