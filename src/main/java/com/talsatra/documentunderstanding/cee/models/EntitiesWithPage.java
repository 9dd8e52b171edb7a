/*
 * Pairs one page number with the raw entities extracted from that page, storing and returning the
 * list as given.
 */
package com.talsatra.documentunderstanding.cee.models;

import java.util.List;

public class EntitiesWithPage {

    private int pageNumber;

    private List<RawExtractedEntity> rawExtractedEntities;

    /**
     * Not callable from outside the class. Through it, pageNumber stays 0 and the list stays null.
     */
    private EntitiesWithPage() {
    }

    public EntitiesWithPage(int pageNumber, List<RawExtractedEntity> rawExtractedEntities) {
        this.pageNumber = pageNumber;
        this.rawExtractedEntities = rawExtractedEntities;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public List<RawExtractedEntity> getRawExtractedEntities() {
        return rawExtractedEntities;
    }
}
