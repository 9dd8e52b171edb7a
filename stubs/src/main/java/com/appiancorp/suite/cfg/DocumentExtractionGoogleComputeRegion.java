// Stand-in for the host platform's list of Google compute regions allowed for document extraction.
package com.appiancorp.suite.cfg;

public enum DocumentExtractionGoogleComputeRegion {
  US("us"),
  EU("eu");

  private final String region;

  DocumentExtractionGoogleComputeRegion(String region) {
    this.region = region;
  }

  public static boolean isValidRegion(String region) {
    for (DocumentExtractionGoogleComputeRegion value : values()) {
      if (value.region.equals(region)) {
        return true;
      }
    }
    return false;
  }
}
