/*
 * Tracks the raw-result size of each shard in KB, keeping both a list of the individual sizes and
 * their running total.
 */
package com.talsatra.documentunderstanding.client.google.v1;

import java.util.ArrayList;
import java.util.List;

public class RawResultsSize {

    private List<Double> sizesList = new ArrayList<>();
    private double accumulatedSize;

    public RawResultsSize() {
    }

    public void addResultsSize(double rawDocSize) {
        // The running total keeps the fractions; it is truncated only when read, so adding 2.7
        // twice gives a total of 5, while the list keeps 2.7 and 2.7.
        accumulatedSize += rawDocSize;
        sizesList.add(rawDocSize);
    }

    public List<Double> getSizesList() {
        return sizesList;
    }

    public long getAccumulatedSize() {
        return (long) accumulatedSize;
    }

}
