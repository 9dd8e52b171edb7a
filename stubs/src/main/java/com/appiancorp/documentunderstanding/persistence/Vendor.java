// Stand-in for the host platform's document extraction vendor enum.
package com.appiancorp.documentunderstanding.persistence;

import java.util.Locale;

public enum Vendor {
  GOOGLE, GOOGLE_V1, GOOGLE_V1BETA3, TALSATRA, TALSATRA_ML, CUSTOM_ENTITY_EXTRACTION, DEBUG;

  /** The lower-case name, e.g. "google_v1beta3". */
  public String getVendorName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
