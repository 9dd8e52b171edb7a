/*
 * Turns raw reconciliation records of three kinds (KVP, snippet and table) into prediction objects
 * and hands each list to its own write service. The KVP and snippet lists pass through a
 * Jaccard-index similarity mapper before they are stored. Tables are parsed and stored only when
 * the table-learning toggle is on. Each step is timed, and so is the whole run, with every
 * duration recorded in a finally block so it is reported even when a step throws. forceUpdates and
 * deleteAll fan out to all three write services in the same KVP, snippet, table order.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsWriteService;
import com.talsatra.documentunderstanding.prediction.keyvalue.ReconciledEntry;
import com.talsatra.documentunderstanding.prediction.metrics.WriteReconciliationsMetricsCollector;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsWriteService;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetPrediction;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsWriteService;
import com.talsatra.documentunderstanding.prediction.table.TablePrediction;
import com.appiancorp.common.monitoring.Stopwatch;
import com.appiancorp.type.cdt.value.ReconcileAnnotation;
import com.appiancorp.type.cdt.value.ReconcileCoordinates;
import com.appiancorp.type.cdt.value.ReconciledPositionalEntry;
import com.appiancorp.type.cdt.value.ReconciledTableMappedEntry;
import com.appiancorp.type.cdt.value.bridge.FieldAddressableValue;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconciliationsWriteServiceFacade {

  private static final String COUNT_KEY = "Count";
  static final String KEY_TYPE = "keyType";
  static final String ANNOTATION_KEY = "annotation";
  static final String PAGE_KEY  = "keyPage";
  static final String TOP_LEFT_KEY = "topLeft";
  static final String BOTTOM_RIGHT_KEY = "bottomRight";

  static final String COLUMN_NAME_TO_FIELD_MAPPINGS = "columnNameToFieldMappings";

  private final DocumentUnderstandingKvpEsWriteService kvpWriteService;
  private final DocumentUnderstandingSnippetEsWriteService snippetWriteService;
  private final DocumentUnderstandingTableEsWriteService tableWriteService;
  private final JaccardIndexSimilarityMapper<SnippetPrediction> snippetJaccardIndexSimilarityMapper;
  private final JaccardIndexSimilarityMapper<ReconciledEntry> kvpJaccardIndexSimilarityMapper;
  private final WriteReconciliationsMetricsCollector writeReconciliationsMetricsCollector;
  private final DocumentExtractionFeatureToggles featureToggles;

  private static final Logger LOG = LoggerFactory.getLogger(ReconciliationsWriteServiceFacade.class);

  public ReconciliationsWriteServiceFacade(DocumentUnderstandingKvpEsWriteService kvpWriteService,
                                           DocumentUnderstandingSnippetEsWriteService snippetWriteService,
                                           DocumentUnderstandingTableEsWriteService tableWriteService,
                                           JaccardIndexSimilarityMapper<SnippetPrediction> snippetJaccardIndexSimilarityMapper,
                                           JaccardIndexSimilarityMapper<ReconciledEntry> kvpJaccardIndexSimilarityMapper,
                                           WriteReconciliationsMetricsCollector writeReconciliationsMetricsCollector,
                                           DocumentExtractionFeatureToggles documentExtractionFeatureToggles) {
    this.kvpWriteService = kvpWriteService;
    this.snippetWriteService = snippetWriteService;
    this.tableWriteService = tableWriteService;
    this.snippetJaccardIndexSimilarityMapper = snippetJaccardIndexSimilarityMapper;
    this.kvpJaccardIndexSimilarityMapper = kvpJaccardIndexSimilarityMapper;
    this.writeReconciliationsMetricsCollector = writeReconciliationsMetricsCollector;
    this.featureToggles = documentExtractionFeatureToggles;
  }

  /**
   * Runs KVP, snippet and table steps strictly in sequence. If one throws, the later kinds are not
   * written at all, but the overall duration is still recorded before the exception propagates.
   */
  public void parseAndStoreReconciliations(List<ReconciledPositionalEntry> rawKvpReconciliations,
                                     List<ReconciledPositionalEntry> rawSnippetReconciliations,
                                     List<ReconciledTableMappedEntry> rawTableReconciliations) {
    //This is a utility to combine all the individual method metrics
    Stopwatch stopwatch = new Stopwatch();

    try {
      parseAndStoreKvps(rawKvpReconciliations);
      parseAndStoreSnippets(rawSnippetReconciliations);
      parseAndStoreTables(rawTableReconciliations);
    } finally {
      long timeElapsed = stopwatch.measureMillis();
      writeReconciliationsMetricsCollector.recordFullWriteReconciliationsDuration(timeElapsed);
    }

  }

  /**
   * Delegates to each write service in turn. An exception from one leaves the later services
   * without their forced update.
   */
  public void forceUpdates() {
    kvpWriteService.forceUpdates();
    snippetWriteService.forceUpdates();
    tableWriteService.forceUpdates();
  }

  /**
   * Deletes everything written to ES about a single CDT through reconciliations writes
   */
  public void deleteAll(String cdtQname) {
    // The deletions are independent calls. If the KVP deletion throws, the snippet and table data
    // for the CDT stay in place.
    kvpWriteService.deleteAll(cdtQname);
    snippetWriteService.deleteAll(cdtQname);
    tableWriteService.deleteAll(cdtQname);
  }

  /**
   * Parse, filter through the similarity mapper, then store. The KVP duration is recorded in the
   * finally block whether or not any of these throws.
   */
  private void parseAndStoreKvps(List<ReconciledPositionalEntry> rawKvpReconciliations) {
    Stopwatch stopwatch = new Stopwatch();
    try {
      List<ReconciledEntry> kvpReconciliations = parseReconciledEntries(rawKvpReconciliations);
      // Only the list returned by the mapper reaches the write service; the freshly parsed list is
      // not stored directly.
      List<ReconciledEntry> filteredSimilarKvps = kvpJaccardIndexSimilarityMapper.updatePredictionsWithSimilarPredictions(kvpReconciliations);
      kvpWriteService.storeReconciliations(filteredSimilarKvps);
    } finally {
      long timeElapsed = stopwatch.measureMillis();
      writeReconciliationsMetricsCollector.recordWriteKvpReconciliationsDuration(timeElapsed);
    }
  }

  /**
   * Same shape as the KVP step, but the entries become snippet predictions carrying a JSON blob of
   * page and coordinates.
   */
  private void parseAndStoreSnippets(List<ReconciledPositionalEntry> rawSnippetReconciliations) {
    Stopwatch stopwatch = new Stopwatch();
    try {
      List<SnippetPrediction> snippetPredictions = parseSnippetPredictions(rawSnippetReconciliations);
      List<SnippetPrediction> filteredSimilarSnippets = snippetJaccardIndexSimilarityMapper.updatePredictionsWithSimilarPredictions(snippetPredictions);
      snippetWriteService.storeReconciliations(filteredSimilarSnippets);
    } finally {
      long timeElapsed = stopwatch.measureMillis();
      writeReconciliationsMetricsCollector.recordWriteSnippetReconciliationsDuration(timeElapsed);
    }
  }

  private void parseAndStoreTables(List<ReconciledTableMappedEntry> rawTableReconciliations) {
    // With the toggle off, nothing is parsed, stored or timed, so no table duration is recorded.
    // Only the full-run metric covers the call.
    if (featureToggles.isTableLearningEnabled()) {
      Stopwatch stopwatch = new Stopwatch();
      try {
        List<TablePrediction> tablePredictions = parseTablePredictions(rawTableReconciliations);
        tableWriteService.storeReconciliations(tablePredictions);
      } finally {
        long timeElapsed = stopwatch.measureMillis();
        writeReconciliationsMetricsCollector.recordWriteTableReconciliationsDuration(timeElapsed);
      }
    }
  }

  /**
   * Builds one ReconciledEntry per raw record, preserving input order. A failure on any record
   * aborts the whole list, so none of the KVPs are stored.
   */
  private List<ReconciledEntry> parseReconciledEntries(List<ReconciledPositionalEntry> rawReconciliations) {
    List<ReconciledEntry> reconciledEntries = new ArrayList<>();
    for (ReconciledPositionalEntry reconciliation: rawReconciliations) {
      String qName = reconciliation.getCdtQName();
      String fieldName = reconciliation.getCdtFieldName();
      String key = reconciliation.getReconciledKey();
      // valueOf needs the exact enum constant name. An unknown string throws
      // IllegalArgumentException and a null throws NullPointerException.
      MappingType mappingType = MappingType.valueOf(reconciliation.getMappingType());
      List<ReconcileAnnotation> annotations = reconciliation.getAnnotationData();
      Integer keyPage = reconciliation.getKeyPage();
      // Stays null when the annotation list is null or empty, so the entry is stored without a
      // bounding box.
      AnnotationBoundingBox annotationBoundingBox = null;
      if (annotations != null && !annotations.isEmpty()) {
        // Only one box is kept per KVP. For example, with three annotations the box comes from
        // index 0, and the other two are dropped after a single warning.
        if (annotations.size() > 1) {
          LOG.warn("KVP entry written with more than one annotation - defaulting to using first annotation");
        }
        ReconcileAnnotation annotation = annotations.get(0);

        ReconcileCoordinates topLeftCoordinates = annotation.getTopLeft();
        ReconcileCoordinates bottomRightCoordinates = annotation.getBottomRight();
        // The raw x/y getters are copied into XYCoordinate pairs, the top-left corner from
        // getTopLeft and the bottom-right corner from getBottomRight.
        XYCoordinate topLeft = new XYCoordinate(topLeftCoordinates.getxValue(), topLeftCoordinates.getyValue());
        XYCoordinate bottomRight = new XYCoordinate(bottomRightCoordinates.getxValue(), bottomRightCoordinates.getyValue());
        annotationBoundingBox = new AnnotationBoundingBox(topLeft, bottomRight);
      }
      // A missing key page is stored as page 0, while a present one, say 3, is passed through
      // unchanged.
      ReconciledEntry entry = new ReconciledEntry(qName,
                                                   fieldName,
                                                   key,
                                                   mappingType,
                                                   annotationBoundingBox,
                                                   keyPage != null ? keyPage : 0);
      reconciledEntries.add(entry);
    }
    return reconciledEntries;
  }

  /**
   * Unlike the KVP parser, this keeps every annotation in its original order. Page and coordinates
   * are packed into a map and serialized with Gson into the snippet's JSON blob.
   */
  private List<SnippetPrediction> parseSnippetPredictions(List<ReconciledPositionalEntry> rawReconciliations) {
    List<SnippetPrediction> snippetPredictions = new ArrayList<>();
    for (ReconciledPositionalEntry reconciliation: rawReconciliations) {
      String qName = reconciliation.getCdtQName();
      String fieldName = reconciliation.getCdtFieldName();

      Map<String, Object> annotationData = new HashMap<>();
      // The page is taken as given, with no default applied, unlike the KVP path's fallback to 0.
      annotationData.put("page", reconciliation.getKeyPage());
      // Requires a non-null annotation list, because stream() is called on it directly. An empty
      // list serializes as an empty array.
      annotationData.put("annotationCoordinates", reconciliation.getAnnotationData()
          .stream()
          .map(
                annotation -> {
                  ReconcileCoordinates topLeft = annotation.getTopLeft();
                  ReconcileCoordinates bottomRight = annotation.getBottomRight();
                  // ImmutableMap.of rejects null keys and values, so every annotation needs both
                  // corners and all four coordinate values. For a box from (10, 20) to (110, 40)
                  // on page 2, the blob holds page 2 plus one element of the form topLeft {x 10, y
                  // 20}, bottomRight {x 110, y 40}. The number formatting follows the getter
                  // types, and the outer key order follows HashMap iteration.
                  return ImmutableMap.of(
                      "topLeft",
                      ImmutableMap.of("x", topLeft.getxValue(), "y", topLeft.getyValue()),
                      "bottomRight",
                      ImmutableMap.of("x", bottomRight.getxValue(), "y", bottomRight.getyValue()));
                })
          .collect(Collectors.toList()));

      // A new Gson instance is built for each record. The blob is therefore computed per snippet
      // and never shared between them.
      String jsonBlob = new Gson().toJson(annotationData);

      snippetPredictions.add(new SnippetPrediction(qName, fieldName, jsonBlob));
    }
    return snippetPredictions;
  }

  /**
   * Copies each table reconciliation field by field into a TablePrediction. The column mappings
   * are flattened from a field-addressable value into plain strings.
   */
  private List<TablePrediction> parseTablePredictions(List<ReconciledTableMappedEntry> rawReconciliations) {
    List<TablePrediction> tablePredictions = new ArrayList<>();
    for (ReconciledTableMappedEntry reconciliation: rawReconciliations) {
      String parentQName = reconciliation.getParentCdtQName();
      String parentFieldName = reconciliation.getParentCdtFieldName();
      List<String> tableSignature = reconciliation.getTableSignature();
      int pageNumber = reconciliation.getPageNumber();
      int indexInPage = reconciliation.getTableIndex();
      String childCdtQName = reconciliation.getChildCdtQName();
      // The mapping value must be a FieldAddressableValue, or the cast throws ClassCastException.
      // Each value is converted with toString, so a null value throws NullPointerException and
      // aborts the whole table list.
      Map<String, String> columnNameToFieldMappings = ((FieldAddressableValue) reconciliation.getColumnNameToFieldMappings())
          .entrySet()
          .stream()
          .collect(Collectors.toMap(
              Map.Entry::getKey,
              entry -> entry.getValue().toString())
          );
      // The constructor order differs from the extraction order: child QName comes before
      // signature, and page and table index come last.
      tablePredictions.add(
          new TablePrediction(
              parentQName,
              parentFieldName,
              childCdtQName,
              tableSignature,
              columnNameToFieldMappings,
              pageNumber,
              indexInPage));
    }
    return tablePredictions;
  }
}
