/*
 * Holds the box of one extracted entity as four nullable Doubles. Jackson fills them through the
 * private no-argument constructor, and each of the four is read through the same custom coordinate
 * deserializer rather than Jackson's default number handling.
 */
package com.talsatra.documentunderstanding.cee.models;

import com.talsatra.documentunderstanding.cee.models.deserializers.AnnotationCoordinateDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

// Position of an extracted entity on its page: top-left corner plus size, as page fractions in [0, 1].
public class Annotation {

    @JsonDeserialize(using = AnnotationCoordinateDeserializer.class)
    private Double x;

    @JsonDeserialize(using = AnnotationCoordinateDeserializer.class)
    private Double y;

    @JsonDeserialize(using = AnnotationCoordinateDeserializer.class)
    private Double width;

    @JsonDeserialize(using = AnnotationCoordinateDeserializer.class)
    private Double height;

    /**
     * Jackson can call this constructor although it is private; other code in the package uses the
     * four-argument constructor instead.
     */
    private Annotation() {
    }

    Annotation(Double x, Double y, Double width, Double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }
}
