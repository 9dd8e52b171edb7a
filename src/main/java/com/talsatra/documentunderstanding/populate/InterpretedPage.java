/*
 * Holds one page's interpreted content: its size, key-value pairs, checkboxes, tables, lines,
 * tokens and orientation. A page is made only through the nested builder, which starts either from
 * a width and height or from a copy of an existing page. The page's getters return its lists
 * without copying them.
 */
package com.talsatra.documentunderstanding.populate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InterpretedPage {

    //required:
    private final double pageWidth;
    private final double pageHeight;

    //optional:
    private final List<InterpretedDocKeyValuePair> keyValuePairs;
    private final List<InterpretedCheckbox> checkboxes;
    private final List<InterpretedTable> tables;
    private final List<InterpretedLine> lines;
    private final List<InterpretedToken> tokens;
    /**
     * Null unless the builder set it.
     */
    private final InterpretedOrientation orientation;

    /**
     * Stores the builder's lists by reference and does not copy them.
     */
    private InterpretedPage(InterpretedPageBuilder builder) {
        this.pageWidth = builder.pageWidth;
        this.pageHeight = builder.pageHeight;
        this.keyValuePairs = builder.keyValuePairs;
        this.checkboxes = builder.checkboxes;
        this.tables = builder.tables;
        this.lines = builder.lines;
        this.tokens = builder.tokens;
        this.orientation = builder.orientation;
    }

    public List<InterpretedTable> getTables() {
        return tables;
    }

    public List<InterpretedDocKeyValuePair> getKeyValuePairs() {
        return keyValuePairs;
    }

    public List<InterpretedCheckbox> getCheckboxes() {
        return checkboxes;
    }

    public List<InterpretedLine> getLines() {
        return lines;
    }

    public List<InterpretedToken> getTokens() {
        return tokens;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public InterpretedOrientation getOrientation() {
        return orientation;
    }

    public static InterpretedPageBuilder builder(double pageWidth, double pageHeight) {
        return new InterpretedPageBuilder(pageWidth, pageHeight);
    }

    public static InterpretedPageBuilder builder() {
        // Uses a width and a height of 1.0 each.
        return new InterpretedPageBuilder(1.0, 1.0);
    }

    /**
     * Starts a builder preloaded with this page's values, so a changed copy can be built while
     * this page stays as it is.
     */
    public InterpretedPageBuilder builderFromExisting() {
        return new InterpretedPageBuilder(this);
    }

    public static final class InterpretedPageBuilder {

        /**
         * Each list starts as an immutable empty list, so a list that was never set reads as empty
         * rather than null; the setters can still store null.
         */
        private List<InterpretedDocKeyValuePair> keyValuePairs = Collections.emptyList();
        private List<InterpretedCheckbox> checkboxes = Collections.emptyList();
        private List<InterpretedTable> tables = Collections.emptyList();
        private List<InterpretedLine> lines = Collections.emptyList();
        private List<InterpretedToken> tokens = Collections.emptyList();

        // required:
        private final double pageWidth;
        private final double pageHeight;

        // optional:
        private InterpretedOrientation orientation;

        /**
         * Width and height are fixed here, and no setter changes them later.
         */
        private InterpretedPageBuilder(double pageWidth, double pageHeight) {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }

        /**
         * Copies each non-null list into a new ArrayList, so adding through this builder does not
         * change the source page; null lists stay null.
         */
        private InterpretedPageBuilder(final InterpretedPage existingPage) {
            this.pageWidth = existingPage.pageWidth;
            this.pageHeight = existingPage.pageHeight;
            this.keyValuePairs = existingPage.keyValuePairs != null ? new ArrayList<>(existingPage.keyValuePairs) : null;
            this.checkboxes = existingPage.checkboxes != null ? new ArrayList<>(existingPage.checkboxes) : null;
            this.tables = existingPage.tables != null ? new ArrayList<>(existingPage.tables) : null;
            this.lines = existingPage.lines != null ? new ArrayList<>(existingPage.lines) : null;
            this.tokens = existingPage.tokens != null ? new ArrayList<>(existingPage.tokens) : null;
            this.orientation = existingPage.orientation;
        }

        public InterpretedPageBuilder setKeyValuePairs(List<InterpretedDocKeyValuePair> keyValuePairs) {
            this.keyValuePairs = keyValuePairs;
            return this;
        }

        public InterpretedPageBuilder setCheckboxes(List<InterpretedCheckbox> checkboxes) {
            this.checkboxes = checkboxes;
            return this;
        }

        public InterpretedPageBuilder setTables(List<InterpretedTable> tables) {
            this.tables = tables;
            return this;
        }

        public InterpretedPageBuilder addTable(InterpretedTable table) {
            // Neither the default empty list nor null can be added to, so either is replaced by a
            // new ArrayList before adding; an empty list the caller set is replaced as well.
            if (this.tables == null || this.tables.isEmpty()) {
                this.tables = new ArrayList<>();
            }

            this.tables.add(table);
            return this;
        }

        public InterpretedPageBuilder setLines(List<InterpretedLine> lines) {
            this.lines = lines;
            return this;
        }

        public InterpretedPageBuilder setTokens(List<InterpretedToken> tokens) {
            this.tokens = tokens;
            return this;
        }

        public InterpretedPageBuilder setOrientation(InterpretedOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public InterpretedPage build() {
            return new InterpretedPage(this);
        }
    }

}
