// Stand-in for the host platform's start-document-extraction smart service; only its vendor options.
package com.appiancorp.process.runtime.activities;

public class StartDocExtractionActivity {

  /** The values of the smart service's preferred-vendor input, in upper case. */
  public enum VendorInputOptions {
    TALSATRA,
    GOOGLE
  }
}
