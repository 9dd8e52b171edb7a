package com.talsatra.documentunderstanding.interceptor.ix;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetPrediction;
import com.google.gson.Gson;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Represents a Snippet Prediction returned by Remote IX
 */
public class RemoteIxSnippetPrediction implements RemoteIxPositionalEntry {
    private final static Gson gson = new Gson();

    private final String cdtQName;
    private final String cdtFieldName;
    private final RemoteIxSnippetJsonBlob jsonBlob;

    public RemoteIxSnippetPrediction(String cdtQName, String cdtFieldName, String jsonBlob) {
        this.cdtQName = cdtQName;
        this.cdtFieldName = cdtFieldName;
        this.jsonBlob = gson.fromJson(jsonBlob, RemoteIxSnippetJsonBlob.class);
    }

    @Override
    public String getCdtQName() {
        return cdtQName;
    }

    @Override
    public String getCdtFieldName() {
        return cdtFieldName;
    }

    public RemoteIxSnippetJsonBlob getJsonBlob() {
        return jsonBlob;
    }

    public String getJsonBlobAsString() {
        return gson.toJson(jsonBlob);
    }

    /**
     * Returns an id for this prediction based on its hash code
     */
    public String getId() {
        return Integer.toString(hashCode());
    }

    @Override
    public RemoteIxBoundingBoxCoordinates getAnnotationBoundingBox() {
        if (jsonBlob == null) {
            return null;
        }
        //  Annotation coordinates may hold several boxes; compute the box containing all of them
        List<RemoteIxAnnotationBoundingBox> selectionBoundingBoxes = jsonBlob.getAnnotationCoordinates();
        return computeMinimumBoundingBox(selectionBoundingBoxes);
    }

    @Override
    public Integer getPage() {
        if (jsonBlob == null) {
            return null;
        }
        return jsonBlob.getPage();
    }

    /**
     * Computes a box representing the bounding box for the selected annotation selections
     * @param boundingBoxCoordinates a list of bounding box coordinates to calculate the containing box for
     * @return A BoundingBoxCoordinates object representing the location of selections
     */
    public static RemoteIxBoundingBoxCoordinates computeMinimumBoundingBox(
            List<? extends RemoteIxBoundingBoxCoordinates> boundingBoxCoordinates) {
        Optional<Double> xTopLeftMin = boundingBoxCoordinates.stream().map(RemoteIxBoundingBoxCoordinates::getTopLeft).map(XYCoordinate::getX)
                .min(Comparator.comparingDouble(Double::doubleValue));
        Optional<Double> yTopLeftMin = boundingBoxCoordinates.stream().map(RemoteIxBoundingBoxCoordinates::getTopLeft).map(XYCoordinate::getY)
                .min(Comparator.comparingDouble(Double::doubleValue));
        Optional<Double> xBottomRightMax = boundingBoxCoordinates.stream().map(RemoteIxBoundingBoxCoordinates::getBottomRight).map(XYCoordinate::getX)
                .max(Comparator.comparingDouble(Double::doubleValue));

        Optional<Double> yBottomRightMax = boundingBoxCoordinates.stream().map(RemoteIxBoundingBoxCoordinates::getBottomRight).map(XYCoordinate::getY)
                .max(Comparator.comparingDouble(Double::doubleValue));

        boolean arePointsMissing = Stream.of(xTopLeftMin, yTopLeftMin, xBottomRightMax, yBottomRightMax)
                .anyMatch(optionalPoint -> !optionalPoint.isPresent());

        if (arePointsMissing) {
            throw new IllegalArgumentException("Could not calculate bounding box based on the provided coordinates");
        }

        XYCoordinate topLeft = new XYCoordinate(xTopLeftMin.get(), yTopLeftMin.get());
        XYCoordinate bottomRight = new XYCoordinate(xBottomRightMax.get(), yBottomRightMax.get());

        return new RemoteIxBoundingBoxCoordinates(topLeft, bottomRight);
    }

    /**
     * Converts a RemoteIxSnippetPrediction into a SnippetPrediction
     * @param remoteIxSnippetPrediction the remote ix snippet prediction to convert
     * @return the SnippetPrediction object
     */
    public static SnippetPrediction toSnippetPrediction(RemoteIxSnippetPrediction remoteIxSnippetPrediction) {
         return gson.fromJson(gson.toJson(remoteIxSnippetPrediction), SnippetPrediction.class);
    }

    /**
     * Converts a SnippetPrediction into a RemoteIxSnippetPrediction
     * @param snippetPrediction the snippet prediction to convert
     * @return the RemoteIxSnippetPrediction object
     */
    public static RemoteIxSnippetPrediction fromSnippetPrediction(SnippetPrediction snippetPrediction) {
        return gson.fromJson(gson.toJson(snippetPrediction), RemoteIxSnippetPrediction.class);
    }
}
