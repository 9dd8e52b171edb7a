/*
 * Replaces each incoming reconciliation with a previously stored entry for the same type and field
 * when their annotation boxes are on the same page and overlap closely enough. Stored entries come
 * from the query service, and the overlap threshold is read from the limits configuration on each
 * lookup.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.boundingbox.BoundingBoxCoordinates;
import com.talsatra.documentunderstanding.boundingbox.JaccardIndexComparer;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class JaccardIndexSimilarityMapper<T extends PositionalEntry> {

    private final QueryService<T> queryService;
    private final DocumentExtractionLimitsConfiguration limitsConfiguration;

    public JaccardIndexSimilarityMapper(QueryService<T> queryService,
                                        DocumentExtractionLimitsConfiguration limitsConfiguration) {
        this.queryService = queryService;
        this.limitsConfiguration = limitsConfiguration;
    }

    /**
     * Convenience method to apply logic that replaces new predictions with similar previously stored predictions if present.
     * @param reconciliations list of reconciliations to update
     * @return returns a list of reconciliations where any that were similar to a previously stored prediction were updated to the previously stored prediction
     */
    public List<T> updatePredictionsWithSimilarPredictions(List<T> reconciliations) {
        // Keeps the order and length of the list; an entry with no close stored match is returned
        // unchanged.
        return reconciliations.stream().map(prediction ->
                findSimilarPrediction(prediction).orElse(prediction))
                .collect(Collectors.toList());
    }

    private Optional<T> findSimilarPrediction(final T reconciliation) {
        final BoundingBoxCoordinates selectionBoundingBox = reconciliation.getAnnotationBoundingBox();
        List<T> storedEntries = queryService.queryByCdtFieldName(reconciliation.getCdtQName(), reconciliation.getCdtFieldName());
        // A reconciliation without a bounding box never matches, whatever is stored.
        if (selectionBoundingBox == null) {
            return Optional.empty();
        } else {
            final double threshold = limitsConfiguration.getJaccardSimilarityCoefficientThreshold();
            // The first qualifying stored entry in query order wins, not the one with the highest
            // score.
            return storedEntries
                    .stream()
                    .filter(storedEntry -> {
                        final boolean pageMatches = reconciliation.getPage().equals(storedEntry.getPage());
                        if (pageMatches) {
                            final BoundingBoxCoordinates storedEntryBoundingBox = storedEntry.getAnnotationBoundingBox();
                            if (storedEntryBoundingBox == null) {
                                return false;
                            }
                            // The Jaccard index is intersection area divided by union area. Boxes
                            // sharing 50 units out of a combined 100 score 0.5, which passes only
                            // if the threshold is 0.5 or lower.
                            double similarityCoefficient = JaccardIndexComparer.computeJaccardIndex(
                                    storedEntryBoundingBox, selectionBoundingBox);
                            return similarityCoefficient >= threshold;
                        } else {
                            return false;
                        }
                    })
                    .findFirst();
        }
    }

}
