/*
 * Rewrites an OCR result JSON so that its key-value content comes from the custom entities instead
 * of the legacy extraction. The legacy JSON is parsed, and each page's key-value pairs are
 * replaced by pairs built from that page's entities. The document-level key-value data is replaced
 * with the supplied entity key data, and the result is serialized again. Every other field of the
 * OCR result is carried over through the builder, and all doubles in the output are rounded to at
 * most six decimal places.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.cee.models.Annotation;
import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.talsatra.documentunderstanding.cee.models.EntitiesWithPage;
import com.talsatra.documentunderstanding.cee.models.ExtractedEntityMetadata;
import com.talsatra.documentunderstanding.cee.models.RawExtractedEntity;
import com.talsatra.documentunderstanding.populate.InterpretedDocKeyValuePair;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.InterpretedPoint;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.KeyValuePairData;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class InterpretedKeyValuePairsCombiner {

    /**
     * Used for both parsing and serializing, so the rounding adapter applies only on output.
     */
    private final Gson gson;

    /**
     * Entities carry only a value box, so each pair's key box is four (-1, -1) points, placed off
     * the page. The same fixed-size list instance is shared by every pair built.
     */
    private final List<InterpretedPoint> OFF_CANVAS_KEY_ANNOTATION = Arrays.asList(
            new InterpretedPoint(-1.0, -1.0),
            new InterpretedPoint(-1.0, -1.0),
            new InterpretedPoint(-1.0, -1.0),
            new InterpretedPoint(-1.0, -1.0)
    );

    public InterpretedKeyValuePairsCombiner() {
        final GsonBuilder builder = new GsonBuilder();
        // CEILING rounds toward positive infinity, so 0.1234561 becomes 0.123457 and -0.1234561
        // becomes -0.123456. The formatter is created inside the serializer on every call, so no
        // formatter state is shared between calls.
        builder.registerTypeAdapter(
                Double.class,
                (JsonSerializer<Double>) (src, typeOfSrc, context) -> {
                    // Round doubles up to at most six decimal places.
                    final DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    df.setRoundingMode(RoundingMode.CEILING);
                    return new JsonPrimitive(Double.parseDouble(df.format(src)));
                }
        );
        gson = builder.create();
    }

    public String getCombinedOcrResultJson(final String ocrResultsJson,
                                           final CustomEntityExtractionData customEntityExtractionData,
                                           final Map<String, Collection<KeyData>> fieldNamesToKeyData) {
        // The input must be a parseable OCR result JSON; gson returns null for null input, and the
        // page loop then fails.
        final OcrResult interpretedResults = gson.fromJson(ocrResultsJson, OcrResult.class);
        final Map<Integer, InterpretedPage> newPages = new HashMap<>();
        // Only pages in the legacy result are emitted; entities on pages it lacks do not appear in
        // the per-page output.
        for (Map.Entry<Integer, InterpretedPage> entry : interpretedResults.getPages().entrySet()) {
            final int pageNumber = entry.getKey();
            // OCR page keys start at 1 and entity page numbers start at 0, so page key 1 matches
            // the entities with page number 0.
            final int pageIndex = pageNumber - 1; // Pages are indexed starting at 1
            final InterpretedPage interpretedPage = entry.getValue();
            final List<EntitiesWithPage> pagewiseEntities = customEntityExtractionData.getPagewiseEntities();
            // Only the first entity group for a page is used if several have the same page number.
            final Optional<EntitiesWithPage> entityWithPageOptional = pagewiseEntities.stream().filter(entity -> entity.getPageNumber() == pageIndex).findFirst();
            // Legacy key-value pairs are always replaced, so a page without entities ends up with
            // an empty list.
            List<InterpretedDocKeyValuePair> interpretedKeyValuePairs = new ArrayList<>(); // List stays empty for pages without entities.
            if (entityWithPageOptional.isPresent()) {
                interpretedKeyValuePairs = convertEntitiesToInterpretedDocKeyValuePairs(entityWithPageOptional.get());
            }
            final InterpretedPage newPage = interpretedPage.builderFromExisting().setKeyValuePairs(interpretedKeyValuePairs).build();
            newPages.put(pageNumber, newPage);
        }

        // Each collection must be non-empty and hold key-value pair data, as the converter
        // produces. Only its first element is taken, and the cast fails for checkbox or table
        // data.
        final Set<KeyValuePairData> keyValuePairData = new HashSet<>();
        for (Collection<KeyData> entityDataWrapped : fieldNamesToKeyData.values()) {
            final KeyData entityData = entityDataWrapped.iterator().next();
            keyValuePairData.add((KeyValuePairData) entityData);
        }
        // Starts from the parsed result so fields not set here are kept, then overrides the pages
        // and the document-level key-value data.
        final OcrResult combinedOcrResult = new OcrResult.OcrResultBuilder()
                .from(interpretedResults)
                .pages(newPages)
                .keyValueData(keyValuePairData)
                .build();

        return gson.toJson(combinedOcrResult);
    }

    private List<InterpretedDocKeyValuePair> convertEntitiesToInterpretedDocKeyValuePairs(final EntitiesWithPage entitiesWithPage) {
        final List<InterpretedDocKeyValuePair> interpretedKeyValuePairs = new ArrayList<>();
        for (final RawExtractedEntity entity : entitiesWithPage.getRawExtractedEntities()) {
            final ExtractedEntityMetadata entityMetadata = entity.getMetadata();
            final List<InterpretedPoint> valueAnnotation = getValueAnnotation(entityMetadata);

            final InterpretedDocKeyValuePair interpretedKeyValuePair = new InterpretedDocKeyValuePair.InterpretedDocKeyValuePairBuilder()
                    .setKeyText(entity.getEntityName())
                    .setValueText(entityMetadata.getValue())
                    .setConfidence(entityMetadata.getConfidence())
                    .setExactAnnotation(false)
                    .setKeyAnnotation(OFF_CANVAS_KEY_ANNOTATION)
                    .setValueAnnotation(valueAnnotation)
                    .setKeyValueAnnotation(valueAnnotation)
                    .build();
            interpretedKeyValuePairs.add(interpretedKeyValuePair);
        }
        return interpretedKeyValuePairs;
    }

    /**
     * Returns four corners in the order origin, +width, +width and +height, +height. For example,
     * x = 0.1, y = 0.2, width = 0.3, height = 0.05 gives (0.1, 0.2), (0.4, 0.2), (0.4, 0.25),
     * (0.1, 0.25).
     */
    private List<InterpretedPoint> getValueAnnotation(final ExtractedEntityMetadata entityMetadata) {
        final List<InterpretedPoint> valueAnnotation = new ArrayList<>();
        final Annotation annotation = entityMetadata.getAnnotation();
        final double entityX = annotation.getX();
        final double entityY = annotation.getY();
        final double entityWidth = annotation.getWidth();
        final double entityHeight = annotation.getHeight();
        valueAnnotation.add(new InterpretedPoint(entityX, entityY));
        valueAnnotation.add(new InterpretedPoint(entityX + entityWidth, entityY));
        valueAnnotation.add(new InterpretedPoint(entityX + entityWidth, entityY + entityHeight));
        valueAnnotation.add(new InterpretedPoint(entityX, entityY + entityHeight));
        return valueAnnotation;
    }
}
