/*
 * Estimates a result shard's size without its embedded page images. It subtracts each page's
 * base64 image content length, counted in UTF-8 bytes and divided by 1024, from the stored
 * document size. For example, a 500 KB document with two pages, each holding a 102400-character
 * image string, gives 500 - 100 - 100 = 300 KB. Every page must carry image content.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.GoogleVisionResponse;
import com.talsatra.documentunderstanding.client.google.v1.wrapper.results.Page;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ResultsSizeCalculator {

    private static final double BYTES_IN_KILOBYTE = 1024.0;

    public ResultsSizeCalculator() {
    }

    public double calculateSizeWithNoImages(double rawResultsDocSizeInKB,
        GoogleVisionResponse documentResponseShard) {

        double accumulatedImageSizeKB = 0;
        List<Page> documentPagesInShard = documentResponseShard.getPages();
        for (Page page: documentPagesInShard) {
            String base64String = page.getImage().getContent();
            double imageSizeBytes = base64String.getBytes(StandardCharsets.UTF_8).length;
            double imageSizeKilobytes = imageSizeBytes/BYTES_IN_KILOBYTE;
            accumulatedImageSizeKB += imageSizeKilobytes;
        }

        return rawResultsDocSizeInKB - accumulatedImageSizeKB;
    }
}
