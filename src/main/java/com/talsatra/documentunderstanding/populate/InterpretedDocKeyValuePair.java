/*
 * Holds one key-value pair read from a document: key and value text, a confidence, an exactness
 * flag, and point lists outlining the whole pair, the key, and the value. The constructor is
 * private, so instances come only from the nested builder. The builder collects values through
 * chained setters and copies them into a new pair on build.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.List;

public final class InterpretedDocKeyValuePair {
    private final String keyText;
    private final String valueText;
    private final double confidence;
    private final boolean isExactAnnotation;
    private final List<InterpretedPoint> keyValueAnnotation;
    private final List<InterpretedPoint> keyAnnotation;
    private final List<InterpretedPoint> valueAnnotation;

    public String getKeyText() {
        return keyText;
    }

    public String getValueText() {
        return valueText;
    }

    public double getConfidence() {
        return confidence;
    }

    public boolean isExactAnnotation() {
        return isExactAnnotation;
    }

    public List<InterpretedPoint> getKeyValueAnnotation() {
        return keyValueAnnotation;
    }

    public List<InterpretedPoint> getKeyAnnotation() {
        return keyAnnotation;
    }

    public List<InterpretedPoint> getValueAnnotation() {
        return valueAnnotation;
    }

    /**
     * Private so that the builder is the only way to create a pair.
     */
    private InterpretedDocKeyValuePair(
            String keyText,
            String valueText,
            double confidence,
            boolean isExactAnnotation,
            List<InterpretedPoint> keyValueAnnotation,
            List<InterpretedPoint> keyAnnotation,
            List<InterpretedPoint> valueAnnotation
    ) {
        this.keyText = keyText;
        this.valueText = valueText;
        this.confidence = confidence;
        this.isExactAnnotation = isExactAnnotation;
        this.keyValueAnnotation = keyValueAnnotation;
        this.keyAnnotation = keyAnnotation;
        this.valueAnnotation = valueAnnotation;
    }

    /**
     * Setters may be called in any order and each returns the builder for chaining. Any value not
     * set stays at its default: null text and lists, 0.0 confidence, and false exactness.
     */
    public static class InterpretedDocKeyValuePairBuilder {
        private String keyText;
        private String valueText;
        private double confidence;
        private boolean isExactAnnotation;
        private List<InterpretedPoint> keyValueAnnotation;
        private List<InterpretedPoint> keyAnnotation;
        private List<InterpretedPoint> valueAnnotation;

        public InterpretedDocKeyValuePairBuilder setKeyText(String keyText) {
            this.keyText = keyText;
            return this;
        }

        public InterpretedDocKeyValuePairBuilder setValueText(String valueText) {
            this.valueText = valueText;
            return this;
        }

        public InterpretedDocKeyValuePairBuilder setConfidence(double confidence) {
            this.confidence = confidence;
            return this;
        }

        public InterpretedDocKeyValuePairBuilder setKeyValueAnnotation(List<InterpretedPoint> keyValueAnnotation) {
            this.keyValueAnnotation = keyValueAnnotation;
            return this;
        }

        /**
         * Sets the value read back through isExactAnnotation on the built pair.
         */
        public InterpretedDocKeyValuePairBuilder setExactAnnotation(boolean isExactAnnotation) {
            this.isExactAnnotation = isExactAnnotation;
            return this;
        }

        public InterpretedDocKeyValuePairBuilder setKeyAnnotation(List<InterpretedPoint> keyAnnotation) {
            this.keyAnnotation = keyAnnotation;
            return this;
        }

        public InterpretedDocKeyValuePairBuilder setValueAnnotation(List<InterpretedPoint> valueAnnotation) {
            this.valueAnnotation = valueAnnotation;
            return this;
        }

        /**
         * Each call makes a new pair from the builder's current values, so one builder can produce
         * several pairs. The lists are passed by reference, not copied, so a list shared this way
         * stays shared.
         */
        public InterpretedDocKeyValuePair build() {
            return new InterpretedDocKeyValuePair(
                    keyText,
                    valueText,
                    confidence,
                    isExactAnnotation,
                    keyValueAnnotation,
                    keyAnnotation,
                    valueAnnotation
            );
        }
    }
}
