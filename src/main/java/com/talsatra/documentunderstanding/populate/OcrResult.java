/*
 * Turns per-page interpreted OCR output into flat collections of key data, filtered by a
 * confidence threshold, for key-value pairs, checkboxes, tables and tokens. Each convert method
 * walks the page map in its key iteration order and tags each item with its page key and its index
 * in that page's list. Each caches its result in a field, so the threshold of the first call
 * decides what later calls return. extractKeyData chooses among them by prediction type, and the
 * nested builder puts a result together.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class OcrResult {

    /**
     * Maps a page key to its page; every convert method reads this map, so it must be non-null,
     * and replacePage writes to it, so it must be mutable.
     */
    private Map<Integer, InterpretedPage> pages;
    /**
     * Cached conversions, where null means not yet converted; a non-null value passed to the
     * constructor or the builder is returned as it is, with no filtering.
     */
    private Set<KeyValuePairData> keyValueData;
    private Set<CheckboxData> checkboxData;
    /**
     * Marked transient, so serializers that honour that modifier skip it; when it is null,
     * convertResultsToTableDataList rebuilds it from the pages.
     */
    private transient List<KeyData> tableData;
    private List<TokenData> tokenData;

    public OcrResult(Map<Integer, InterpretedPage> pages) {
        this.pages = pages;
    }

    public OcrResult(Map<Integer, InterpretedPage> pages, Set<KeyValuePairData> keyValueData, Set<CheckboxData> checkboxData,
                     List<KeyData> tableData, List<TokenData> tokenData) {
        this.pages = pages;
        this.keyValueData = keyValueData;
        this.checkboxData = checkboxData;
        this.tableData = tableData;
        this.tokenData = tokenData;
    }


    public Map<Integer, InterpretedPage> getPages() {
        return pages;
    }

    public Set<KeyValuePairData> getKeyValueData() {
        return keyValueData;
    }

    public Set<CheckboxData> getCheckboxData() {
        return checkboxData;
    }

    public List<KeyData> getTableData() {
        return tableData;
    }

    public List<TokenData> getTokenData() { return tokenData; }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Only replaces a page that already exists: an unknown index or a null map throws
     * IllegalArgumentException rather than adding a page. Cached conversions are not cleared, so
     * data converted before the swap still reflects the old page.
     */
    public void replacePage(Integer index, InterpretedPage page) {
        if (pages != null && pages.containsKey(index)) {
            pages.put(index, page);
        } else {
            throw new IllegalArgumentException("No pages exist or no page at index: " + index);
        }
    }

    /**
     * Builds the set of key-value pairs that pass meetsConfidence only once, and later calls
     * return that cached set whatever threshold they pass. It records two metrics: how many pairs
     * fell below the threshold, and the gap between the number of pairs kept and the size of the
     * set.
     */
    private Set<KeyValuePairData> convertKVPsToKeyDataSet(double minimumConfidence) {
        if (keyValueData == null) {
            final AtomicInteger countAboveConfidence = new AtomicInteger();
            final AtomicInteger countTotalKvp = new AtomicInteger();

            this.keyValueData = pages.keySet().stream().flatMap(pageIndex -> {
                final InterpretedPage currentPage = pages.get(pageIndex);
                final List<InterpretedDocKeyValuePair> annotations = currentPage.getKeyValuePairs();

                // Counts every pair before filtering, so this total minus the kept count gives the
                // number dropped for confidence.
                countTotalKvp.getAndAdd(annotations.size());

                // The index is the position in the page's unfiltered list, so it stays stable when
                // earlier pairs are dropped: with pairs 0, 1 and 2, where pair 1 is below the
                // threshold, the kept pairs keep the indexes 0 and 2.
                return IntStream.range(0, annotations.size())
                        .mapToObj(index -> KeyValuePairData.fromInterpretedDocKeyValuePair(annotations.get(index), pageIndex, index))
                        .filter(annotationKeyData -> annotationKeyData.meetsConfidence(minimumConfidence))
                        .peek(keyData -> countAboveConfidence.getAndIncrement());
            }).collect(Collectors.toCollection(LinkedHashSet::new)); // Create set while retaining order.


            // For example, 10 pairs across all pages with 7 meeting the threshold gives a
            // confidence count of 3; if the set then holds 7 pairs, the duplicate count is 0.
            int confidenceCount = countTotalKvp.get() - countAboveConfidence.get();
            int duplicateCount = countAboveConfidence.get() - keyValueData.size();

            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.vendorKeys.omitted.confidenceCount", confidenceCount);
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.vendorKeys.omitted.duplicateCount", duplicateCount);

        }

        return this.keyValueData;
    }

    /**
     * Builds and caches checkboxes once in the same way as the pairs, and records to the same two
     * metric names.
     */
    private Set<CheckboxData> convertCheckboxesToKeyDataSet(double minimumConfidence) {
        if (checkboxData == null) {
            final AtomicInteger countAboveConfidence = new AtomicInteger();
            final AtomicInteger countTotalCheckboxes = new AtomicInteger();

            this.checkboxData = pages.keySet().stream().flatMap(pageIndex -> {
                final InterpretedPage currentPage = pages.get(pageIndex);
                final List<InterpretedCheckbox> annotations = currentPage.getCheckboxes();

                // A page whose checkbox list is null adds nothing instead of failing.
                if (annotations != null) {
                    countTotalCheckboxes.getAndAdd(annotations.size());

                    return IntStream.range(0, annotations.size())
                            .mapToObj(index -> CheckboxData.fromInterpretedCheckbox(annotations.get(index), pageIndex, index))
                            .filter(annotationKeyData -> annotationKeyData.meetsConfidence(minimumConfidence))
                            .peek(keyData -> countAboveConfidence.getAndIncrement());
                } else {
                    return Stream.empty();
                }
            }).collect(Collectors.toCollection(LinkedHashSet::new)); // Create set while retaining order.

            int confidenceCount = countTotalCheckboxes.get() - countAboveConfidence.get();
            int duplicateCount = countAboveConfidence.get() - checkboxData.size();

            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.vendorKeys.omitted.confidenceCount", confidenceCount);
            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.vendorKeys.omitted.duplicateCount", duplicateCount);
        }

        return this.checkboxData;
    }

    /**
     * This set will merge all key data, checkboxes and key-values.
     *
     * @param minimumConfidence minimum confidence for a keyData value
     * @return a set of KeyData values
     */
    public Set<KeyData> convertResultToKeyDataSet(double minimumConfidence) {

        final Set<KeyValuePairData> kvps = convertKVPsToKeyDataSet(minimumConfidence);
        final Set<CheckboxData> checkboxes = convertCheckboxesToKeyDataSet(minimumConfidence);
        // Pairs come first and checkboxes after them, each in page order, and LinkedHashSet keeps
        // that order.
        Set<KeyData> keyDataSet = new LinkedHashSet<>(kvps);
        keyDataSet.addAll(checkboxes);
        return keyDataSet;
    }

    /**
     * Builds and caches table data once, keeping only tables whose confidence is strictly above
     * the threshold, where the other kinds use "at least": at 0.8, a table at 0.8 is dropped but a
     * pair at 0.8 with a key is kept. No metrics are recorded, and because the result is a list,
     * duplicates stay.
     */
    public List<KeyData> convertResultsToTableDataList(double minimumConfidence) {
        if (tableData == null) {
            this.tableData = pages.keySet().stream()
                    .flatMap(
                            (pageIndex) -> {
                                final InterpretedPage currentPage = pages.get(pageIndex);
                                final List<InterpretedTable> tables = currentPage.getTables();
                                if (tables != null) {
                                    return IntStream.range(0, tables.size())
                                            .mapToObj(index -> TableData.fromInterpretedTable(tables.get(index), pageIndex, index))
                                            .filter(tableData -> tableData.getConfidence() > minimumConfidence);
                                } else {
                                    return Stream.<TableData>empty();
                                }
                            }
                    ).collect(Collectors.toList());
        }

        return tableData;
    }

    /**
     * Used for prediction types other than snippet and key-value position. It keeps one pair per
     * key and one checkbox per key, picks each winner with that class's conflict resolver, and
     * reduces the two kinds separately. Collectors.toMap gives no ordering guarantee, so the
     * result need not follow page order.
     */
    private Set<KeyData> convertResultToUniqueKeyDataSet(double minimumConfidence) {
        Collection<KeyValuePairData> kvps = convertKVPsToKeyDataSet(minimumConfidence);
        // For example, the pairs ("Total", 0.9, "12") and ("Total", 0.9, "12.00") reduce to the
        // second, because their confidences tie and its value is longer.
        kvps = kvps.stream().collect(Collectors.toMap(KeyData::getKey, Function.identity(), KeyValuePairData.keyConflictResolver)).values();

        Collection<CheckboxData> checkboxes = convertCheckboxesToKeyDataSet(minimumConfidence);
        checkboxes = checkboxes.stream().collect(Collectors.toMap(KeyData::getKey, Function.identity(), CheckboxData.keyConflictResolver)).values();

        Set<KeyData> keyDataSet = new LinkedHashSet<>(kvps);
        keyDataSet.addAll(checkboxes);
        return keyDataSet;
    }

    /**
     * Builds and caches the token list once, keeping tokens that pass meetsConfidence. Because it
     * is a list, equal tokens all stay, in page and index order, and only the count dropped for
     * confidence is recorded.
     */
    public List<TokenData> convertResultsToTokenDataList(double minimumConfidence) {
        if (tokenData == null) {

            final AtomicInteger countAboveConfidence = new AtomicInteger();
            final AtomicInteger countTotalTokens = new AtomicInteger();

            this.tokenData = pages.keySet().stream().flatMap(pageIndex -> {
                final InterpretedPage currentPage = pages.get(pageIndex);
                final List<InterpretedToken> annotations = currentPage.getTokens();

                if (annotations != null) {
                    countTotalTokens.getAndAdd(annotations.size());

                    return IntStream.range(0, annotations.size())
                            .mapToObj(index -> TokenData.fromInterpretedToken(annotations.get(index), pageIndex, index))
                            .filter(annotationKeyData -> annotationKeyData.meetsConfidence(minimumConfidence))
                            .peek(keyData -> countAboveConfidence.getAndIncrement());
                } else {
                    return Stream.empty();
                }
            }).collect(Collectors.toList());

            int confidenceCount = countTotalTokens.get() - countAboveConfidence.get();

            ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.mapping.vendorKeys.omitted.confidenceCount", confidenceCount);
        }
        return this.tokenData;
    }

    /**
     * SNIPPET returns a new list copied from the cached tokens, so callers can change it without
     * touching the cache. KVP_POSITION returns every kept pair and checkbox, even when a key
     * repeats at different positions. Any other type, null included, returns one entry per key.
     */
    public Collection<KeyData> extractKeyData(PredictionType type, double minimumConfidence) {
        if (type == PredictionType.SNIPPET) {
            return new ArrayList<>(this.convertResultsToTokenDataList(minimumConfidence));
        } else if (type == PredictionType.KVP_POSITION) {
            return this.convertResultToKeyDataSet(minimumConfidence);
        } else {
            return this.convertResultToUniqueKeyDataSet(minimumConfidence);
        }
    }

    /**
     * Puts together an OcrResult; fields left unset stay null, so the result converts from its
     * pages on first use.
     */
    public static class OcrResultBuilder {

        private Map<Integer, InterpretedPage> pages;
        private Set<KeyValuePairData> keyValueData;
        private Set<CheckboxData> checkboxData;
        private List<KeyData> tableData;
        private List<TokenData> tokenData;

        public OcrResultBuilder(){}

        /**
         * Copies references, not contents: the new result shares the other result's page map and
         * cached collections, so replacePage on either one affects both.
         */
        public OcrResultBuilder from(OcrResult other) {
            pages = other.getPages();
            keyValueData = other.getKeyValueData();
            checkboxData = other.getCheckboxData();
            tableData = other.getTableData();
            tokenData = other.getTokenData();
            return this;
        }

        public OcrResultBuilder pages(Map<Integer, InterpretedPage> pages) {
            this.pages = pages;
            return this;
        }

        public OcrResultBuilder keyValueData(Set<KeyValuePairData> keyValueData) {
            this.keyValueData = keyValueData;
            return this;
        }

        public OcrResultBuilder checkboxData(Set<CheckboxData> checkboxData) {
            this.checkboxData = checkboxData;
            return this;
        }

        public OcrResultBuilder tableData(List<KeyData> tableData) {
            this.tableData = tableData;
            return this;
        }

        public OcrResultBuilder tokenData(List<TokenData> tokenData) {
            this.tokenData = tokenData;
            return this;
        }

        public OcrResult build() {
            return new OcrResult(pages, keyValueData, checkboxData, tableData, tokenData);
        }

    }
}
