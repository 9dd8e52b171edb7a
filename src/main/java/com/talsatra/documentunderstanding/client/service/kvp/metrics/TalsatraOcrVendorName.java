/*
 * Names the OCR engine that processed a page; Gson reads and writes each constant by its
 * SerializedName string, while getTalsatraOcrClientName returns a separate client name.
 */
package com.talsatra.documentunderstanding.client.service.kvp.metrics;

import com.google.gson.annotations.SerializedName;

public enum TalsatraOcrVendorName {
  @SerializedName("textract")
  TEXTRACT("awsTextract"),
  @SerializedName("tesseract")
  NATIVE_OCR("tesseract"),
  @SerializedName("pdfplumber")
  PDFPLUMBER("pdfplumber");

  private final String talsatraOcrClientName;

  TalsatraOcrVendorName(String talsatraOcrClientName) {
    this.talsatraOcrClientName = talsatraOcrClientName;
  }

  public String getTalsatraOcrClientName() {
    return talsatraOcrClientName;
  }

}
