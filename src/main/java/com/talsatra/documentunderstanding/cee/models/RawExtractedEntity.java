/*
 * Names one extracted entity and holds its metadata. Filled instances can only be built within
 * this package.
 */
package com.talsatra.documentunderstanding.cee.models;

public class RawExtractedEntity {

    private String entityName;

    private ExtractedEntityMetadata metadata;

    private RawExtractedEntity() {
    }

    RawExtractedEntity(String entityName, ExtractedEntityMetadata metadata) {
        this.entityName = entityName;
        this.metadata = metadata;
    }

    public String getEntityName() {
        return entityName;
    }

    public ExtractedEntityMetadata getMetadata() {
        return metadata;
    }
}
