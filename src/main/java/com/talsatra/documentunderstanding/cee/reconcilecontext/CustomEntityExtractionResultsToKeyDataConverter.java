/*
 * Converts page-wise custom entities into a map from entity name to a one-element collection of
 * key-value data. The data carries the value text, a 1-based page number, the entity's position
 * within its page, its confidence and a bounding box.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.cee.models.Annotation;
import com.talsatra.documentunderstanding.cee.models.EntitiesWithPage;
import com.talsatra.documentunderstanding.cee.models.ExtractedEntityMetadata;
import com.talsatra.documentunderstanding.cee.models.RawExtractedEntity;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.KeyValuePairData;
import com.talsatra.documentunderstanding.prediction.AnnotationBoundingBox;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomEntityExtractionResultsToKeyDataConverter {

    /**
     * The input list must not be null; an empty list gives an empty map.
     */
    public Map<String, Collection<KeyData>> getFieldNamesToKeyData(final List<EntitiesWithPage> pagewiseEntities) {
        final Map<String /* key name */, Collection<KeyData>> fieldNamesToKeyData = new HashMap<>();
        for (EntitiesWithPage entitiesWithPage : pagewiseEntities) {
            // Entity page numbers are treated as zero-based here; the stored page is this value
            // plus one.
            final int pageIndex = entitiesWithPage.getPageNumber();
            final List<RawExtractedEntity> extractedEntities = entitiesWithPage.getRawExtractedEntities();
            // Iterates by index because the position within the page is stored as the key data's
            // index.
            for (int indexInPage = 0; indexInPage < extractedEntities.size(); indexInPage++) {
                final RawExtractedEntity extractedEntity = extractedEntities.get(indexInPage);
                final String keyName = extractedEntity.getEntityName();
                final ExtractedEntityMetadata entityMetadata = extractedEntity.getMetadata();
                final Annotation annotation = extractedEntity.getMetadata().getAnnotation();
                // Builds the box from its top-left corner and its opposite corner at x + width and
                // y + height. For example, x = 0.1, y = 0.2, width = 0.3, height = 0.05 gives
                // (0.1, 0.2) to (0.4, 0.25).
                final AnnotationBoundingBox boundingBox = new AnnotationBoundingBox(new XYCoordinate(annotation.getX(), annotation.getY()),
                        new XYCoordinate(annotation.getX() + annotation.getWidth(), annotation.getY() + annotation.getHeight()));
                final KeyValuePairData data = new KeyValuePairData(keyName, entityMetadata.getValue(), pageIndex + 1, // pages are indexed from 1
                        indexInPage, entityMetadata.getConfidence(), boundingBox);
                // Put overwrites, so when an entity name repeats on the same page or across pages,
                // only the last occurrence in iteration order is kept.
                fieldNamesToKeyData.put(keyName, Collections.singletonList(data));
            }
        }
        return fieldNamesToKeyData;
    }
}
