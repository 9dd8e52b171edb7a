/*
 * Reads a JSON number as a double annotation coordinate, logging an error when it falls outside
 * [0, 1] but still returning the value unchanged, so out-of-range coordinates reach callers
 * instead of failing deserialization.
 */
package com.talsatra.documentunderstanding.cee.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationCoordinateDeserializer extends JsonDeserializer<Double> {

    private static final Logger LOG = LoggerFactory.getLogger(AnnotationCoordinateDeserializer.class);

    @Override
    public Double deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        // A token Jackson cannot convert to a number yields its default 0.0, which passes the
        // range check without a log.
        final double value = p.getValueAsDouble();
        if (value < 0 || value > 1) {
            final String message = String.format("Value is out of range [0, 1]. Received: %s", value);
            LOG.error(message);
        }

        return value;
    }
}
