/*
 * Estimates a result shard's size without its embedded page images: the stored document size in
 * KB minus each page's base64 image content (UTF-8 bytes / 1024). Pages without an image count 0.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.GoogleVisionResponse;
import com.talsatra.documentunderstanding.client.google.v1beta3.wrapper.Page;

import java.nio.charset.StandardCharsets;

public class ResultsSizeCalculator {
  private static final double BYTES_IN_KILOBYTE = 1024.0;

  public double calculateSizeWithNoImages(double rawResultsDocSizeInKB, GoogleVisionResponse documentResponseShard) {
    double accumulatedImageSizeKB = 0;
    for (Page page : documentResponseShard.getPages()) {
      if (page.getImage() == null || page.getImage().getContent() == null) {
        continue;
      }
      double imageSizeBytes = page.getImage().getContent().getBytes(StandardCharsets.UTF_8).length;
      accumulatedImageSizeKB += imageSizeBytes / BYTES_IN_KILOBYTE;
    }
    return rawResultsDocSizeInKB - accumulatedImageSizeKB;
  }
}
