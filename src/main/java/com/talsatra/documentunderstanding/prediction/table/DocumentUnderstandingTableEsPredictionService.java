package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.populate.AnnotationType;
import com.talsatra.documentunderstanding.populate.KeyData;
import com.talsatra.documentunderstanding.populate.TableData;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingAbstractEsPredictionService;
import com.talsatra.documentunderstanding.prediction.PredictionType;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomComplexField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.features.FeatureToggleClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.lucene.search.function.FieldValueFactorFunction;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FieldValueFactorFunctionBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class DocumentUnderstandingTableEsPredictionService extends DocumentUnderstandingAbstractEsPredictionService {

  static final int MAX_HEADER_PREDICTION_ROWS = 3;
  private static final String[] FETCH_SOURCE_INCLUDES = {
      TablePredictionEsBridge.Field.tableSignature.name(),
      TablePredictionEsBridge.Field.parentFieldName.name(),
      TablePredictionEsBridge.Field.mappingsJsonBlob.name(),
      TablePredictionEsBridge.Field.counter.name(),
  };

  private final SearchRequestExecutor searchRequestExecutor;
  private final FeatureToggleClient featureToggleClient;


  public DocumentUnderstandingTableEsPredictionService(final SearchRequestExecutor searchRequestExecutor,
      final DocExtractPredictionMetricsCollector predictionMetricsCollector,
      final DocumentExtractionFeatureToggles featureToggles,
      final FeatureToggleClient featureToggleClient) {
    super(PredictionType.TABLE, predictionMetricsCollector, featureToggles);
    this.searchRequestExecutor = searchRequestExecutor;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public Map<String, Collection<KeyData>> getPredictions(final CustomDatatype customDatatype, final Set<String> fields,
      final Collection<KeyData> detectedKeys, final boolean useFuzzyQueries) {

    final List<TableData> tableData = detectedKeys.stream().filter(TableData.class::isInstance).map(TableData.class::cast)
        .collect(Collectors.toList());
    if (tableData.isEmpty()) {
      return Collections.emptyMap();
    }

    final String qName = customDatatype.getUnversionedQName();
    final Map<String, QName> fieldNamesToQNames = mapRecordFieldsToQName(customDatatype, fields);
    final Map<String, String> fieldNamesAndTypes = fieldNamesToQNames.entrySet().stream()
        .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().getLocalPart()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    if (fieldNamesAndTypes.isEmpty()) {
      return Collections.emptyMap();
    }
    final Set<List<String>> signaturesToMatch = tableData.stream()
        .flatMap(data -> data.getRows().stream().limit(MAX_HEADER_PREDICTION_ROWS))
        .collect(Collectors.toSet());
    final SearchResponse searchResponse = searchIndex(qName, signaturesToMatch, fieldNamesAndTypes);

    final ImmutableMap.Builder<String, Collection<KeyData>> result = ImmutableMap.builder();

    // This LinkedHashMap is used to save table data parsed from the document.
    // It stores parsed table data and stores table header row(s) based on prediction from ES.
    final Map<String, TableData> keys = tableData.stream()
        .sorted(Comparator.comparing(KeyData::getPage).thenComparing(KeyData::getIndexInPage))
        .collect(Collectors.toMap(td -> String.format(
            "%s-%d-%d", AnnotationType.TABLE, td.getPage(), td.getIndexInPage()), Function.identity(), (td1, td2) -> td1,
            LinkedHashMap::new));
    getAllTopHits(searchResponse)
        .forEach(hit -> handleTopHit(hit, customDatatype, fieldNamesToQNames, keys, result));
    return result.build();
  }

  private void handleTopHit(final SearchHit hit, final CustomDatatype customDatatype, final Map<String, QName> fieldNamesToQNames,
      final Map<String, TableData> keys, final ImmutableMap.Builder<String, Collection<KeyData>> result) {
    final Gson gson = new Gson();
    final Map<String, Object> source = hit.getSourceAsMap();
    final String fieldName = (String) source.get(TablePredictionEsBridge.Field.parentFieldName.name());
    if (!fieldNamesToQNames.containsKey(fieldName)) {
      return;
    }
    final String mappingJsonBlob = (String) source.get(TablePredictionEsBridge.Field.mappingsJsonBlob.name());
    // parse mapping blob
    Map<String, String> mappings = gson.fromJson(mappingJsonBlob, new TypeToken<Map<String, String>>() {
    }.getType());

    final Set<String> fieldNamesWithinNestedField = customDatatype.getFields(CustomFieldType.COMPLEX)
        .stream()
        .filter(customField -> customField.getName().equals(fieldName))
        .findFirst()
        // the value returned from .getFields is not a CustomComplexField so we cast it to one if possible
        .filter(CustomComplexField.class::isInstance)
        .map(CustomComplexField.class::cast)
        .map(CustomComplexField::getCustomDatatype)
        .map(CustomDatatype::getFieldNames)
        .orElse(Collections.emptySet());
    // filter out headers that don't exist in the nested cdt field
    mappings = mappings.entrySet().stream()
        .filter(entry -> fieldNamesWithinNestedField.contains(entry.getValue()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    if (mappings.isEmpty()) {
      return;
    }

    // get table signature from the result and find the best match table data from extracted data
    final List<String> responseSignature = (List<String>) source.get(TablePredictionEsBridge.Field.tableSignature.name());
    TableHeaderIntersectionData matchingTableIntersectionData = keys.keySet().stream()
        .map(tableId -> new TableHeaderIntersectionData(tableId, 0, 0))
        .reduce(null, (bestMatchTableIntersectionData, currentTableIntersectionData) -> {
          String currentTableId = currentTableIntersectionData.getTableId();
          TableHeaderIntersectionData maxTableIntersectionData =
              findMaxTableIntersection(responseSignature, currentTableId, keys.get(currentTableId));
          currentTableIntersectionData.setHeaderIndex(maxTableIntersectionData.getHeaderIndex());
          currentTableIntersectionData.setMaxIntersections(maxTableIntersectionData.getMaxIntersections());
          // update keys with a new table data with header row and column mappings
          keys.replace(currentTableId, keys.get(currentTableId)
              .createTableDataWithHeaderIndexAndColumnMappings(maxTableIntersectionData.getHeaderIndex(),
                  keys.get(currentTableId).getColumnNameToFieldMapping()));

          if (bestMatchTableIntersectionData == null
              || currentTableIntersectionData.getMaxIntersections() > bestMatchTableIntersectionData.getMaxIntersections()) {
            return currentTableIntersectionData;
          }
          return bestMatchTableIntersectionData;
        });

    if (matchingTableIntersectionData == null || matchingTableIntersectionData.getMaxIntersections() <= 0) {
      return;
    }

    final TableData keyData = keys.get(matchingTableIntersectionData.getTableId());
    if (keyData != null) {
      final TableData updatedKeyData = keyData.createTableDataWithHeaderIndexAndColumnMappings(
          matchingTableIntersectionData.getHeaderIndex(), mappings);
      DocumentUnderstandingTableEsMergeUtils.mergeTablesInFollowingPages(updatedKeyData, keys);
      result.put(fieldName, ImmutableList.of(updatedKeyData));
      fieldNamesToQNames.remove(fieldName);
    }
  }

  private QueryBuilder wrapWithScoreFunction(final QueryBuilder baseQuery) {
    // Log1P means score will be `log(1 + counter)`
    final FieldValueFactorFunction.Modifier modifier = FieldValueFactorFunction.Modifier.LOG1P;
    // wrap base query so that its score is computed from the `counter` field with LOG1P modifier (see above)
    final FieldValueFactorFunctionBuilder func = ScoreFunctionBuilders
        .fieldValueFactorFunction(TablePredictionEsBridge.Field.counter.name())
        .modifier(modifier);
    return QueryBuilders.functionScoreQuery(baseQuery, func);
  }

  /**
   * Query the document understanding index for matches with the provided parameters.
   *
   * @param qName               The qualified name of the document understanding custom datatype (parent)
   * @param signaturesToMatch   List of list of table headers
   * @param fieldNamesAndTypes Map of field names and qNames
   * @return SearchResponse containing the prediction hits
   */
  SearchResponse searchIndex(final String qName, final Set<List<String>> signaturesToMatch, final Map<String, String> fieldNamesAndTypes) {
    final SearchRequest searchRequest = createSearchRequest(qName, signaturesToMatch, fieldNamesAndTypes);
    return searchRequestExecutor.execute(searchRequest);
  }

  SearchRequest createSearchRequest(final String qName, final Set<List<String>> signaturesToMatch,
      final Map<String, String> fieldNamesAndTypes) {
    final BoolQueryBuilder qNameAndFieldQuery = filter(qName, fieldNamesAndTypes);
    final boolean isCustomScoreEnabled = getFeatureToggles().isCustomScoreEnabled();
    TopHitsAggregationBuilder aggregation = AggregationBuilders.topHits("frequently_choosen")
        // skip nothing since we will keep track of the order ourselves (see below)
        // Skipping might affect score if boosting is enabled
        .from(0)
        // do not fetch entire source, only the fields needed here
        .fetchSource(FETCH_SOURCE_INCLUDES, new String[0])
        // this is needed to preserve the score for function-boosted queries
        .trackScores(true);
    final QueryBuilder rootQueryBuilder;
    if (isCustomScoreEnabled) {
      // In the case where we have a custom query which boosts by counter, the counter takes higher precedence over the score
      appendTableSignatureConstantScoreQuery(signaturesToMatch, qNameAndFieldQuery);
      // now wrap the previous query with a function scoring query so that the score is generated using a log scale
      rootQueryBuilder = wrapWithScoreFunction(qNameAndFieldQuery);
      aggregation = aggregation
          // keep the original score, which may have been boosted
          .sort(SortBuilders.scoreSort())
          // if two documents have the same score, then boost by counter
          .sort(SortBuilders.fieldSort(TablePredictionEsBridge.Field.counter.name()).order(SortOrder.DESC));
    } else {
      appendTableSignatureQuery(signaturesToMatch, qNameAndFieldQuery);
      rootQueryBuilder = qNameAndFieldQuery;
      // Counter takes higher precedence over the score
      aggregation = aggregation
          // sort first by counter. If counts are equal, then use original score
          .sort(SortBuilders.fieldSort(TablePredictionEsBridge.Field.counter.name()).order(SortOrder.DESC))
          .sort(SortBuilders.scoreSort());
    }
    final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
        .query(rootQueryBuilder).aggregation(AggregationBuilders.terms("group_by_field_names")
            .field(TablePredictionEsBridge.Field.parentFieldName.name()).size(fieldNamesAndTypes.size()).subAggregation(aggregation));
    return searchRequestExecutor.buildSearchRequest(searchSourceBuilder);
  }

  private void appendTableSignatureConstantScoreQuery(final Set<List<String>> signaturesToMatch, final BoolQueryBuilder booleanQuery) {
    booleanQuery.minimumShouldMatch(1);
    final DisMaxQueryBuilder disMaxQueryBuilder = QueryBuilders.disMaxQuery();
    for (final List<String> signature : signaturesToMatch) {
      final BoolQueryBuilder tableSignatureQuery = QueryBuilders.boolQuery();
      for (final String header : signature) {
        final ConstantScoreQueryBuilder constantScoreQueryBuilder = QueryBuilders.constantScoreQuery(QueryBuilders.matchQuery(
            TablePredictionEsBridge.Field.tableSignature.name(), header));
        tableSignatureQuery.should(constantScoreQueryBuilder);
      }
      // Add each table signature query as a option to DisMax (don't combine all query scores)
      disMaxQueryBuilder.add(tableSignatureQuery);
    }
    // Pick the best score among all signature queries
    booleanQuery.should(disMaxQueryBuilder);
  }

  /**
   * Provides the equivalent of a filter with bool clauses, where bool clauses are only applied in the scoring context.
   * <p>
   * A (more verbose) example JSON representation of the filter logic:
   * <pre>
   * "filter": [
   *   {"term": { "qName": "SOME_VALUE" }},
   *   {"bool": {
   *     "should": [
   *       // "must" clauses
   *       {"bool": {
   *         "must": [
   *           { "term": { "fieldName": "name1" }},
   *           { "term": { "fieldType": "SOME_TYPE_1" }}
   *         ]
   *       }},
   *       {"bool": {
   *         "must": [
   *           { "term": { "fieldName": "name2" }},
   *           { "term": { "fieldType": "SOME_TYPE_2" }}
   *         ]
   *       }}
   *       ...
   *     ]
   *   }}
   * ]
   * </pre>
   * In this example with multiple field names and types, either "must" clause must be satisfied as a filter. Filters happen before the query portion of
   * the search request is executed, which will save computation in cases where the filter portion does not match. The drawback of this method of
   * filtering is that the filter portion is not able to contribute to the score.
   * <p>
   * The bool style of filtering is preferred in the query context, where the filter situation does not guarantee a 1-1 correspondance between
   * field name and field type. For example, given three fields in the request that must be predicted: {"A","FORM_A"}, {"B","FORM_B"}, and {"C","FORM_A"}.
   * Consider an ES document doc1 existing in the index with fields {"A","FORM_A"}, and {"C","FORM_B"}. Running the filtering only on terms of field names
   * and terms on field types will still allow doc1 to match. Adding the "must" forces matching fields and types as a pair.
   *
   * @param qName              The qualified name of the document understanding custom datatype
   * @param fieldNamesAndTypes Map of field names and field types
   */
  private BoolQueryBuilder filter(final String qName, final Map<String, String> fieldNamesAndTypes) {
    // These are the "must" clauses the filter statement, and each field name must have the same field type to match
    final BoolQueryBuilder fieldNameAndTypeBoolQuery = QueryBuilders.boolQuery().queryName("CDT Fields (name and type) bool query");
    fieldNamesAndTypes.entrySet().stream()
        .map(entry -> QueryBuilders.boolQuery()
            .queryName("Filter for CDT field name '" + entry.getKey() + "'")
            .filter(QueryBuilders.termQuery(TablePredictionEsBridge.Field.parentFieldName.name(), entry.getKey()))
            .filter(QueryBuilders.termQuery(TablePredictionEsBridge.Field.childCdtQName.name(), entry.getValue())))
        .forEach(fieldNameAndTypeBoolQuery::should);

    // Boolean query that will
    // * exclude QNames that do not exactly match the requested qName (without the Version label)
    // * include documents whose field name and type match at least one of the fields in the request.
    return QueryBuilders.boolQuery()
        .filter(QueryBuilders.termQuery(TablePredictionEsBridge.Field.parentCdtQName.name(), qName).queryName("Parent CDT Filter"))
        .filter(fieldNameAndTypeBoolQuery);
  }

  private void appendTableSignatureQuery(final Set<List<String>> signaturesToMatch, final BoolQueryBuilder baseQuery) {
    baseQuery.minimumShouldMatch(1);
    for (final List<String> signature: signaturesToMatch) {
      for (final String header: signature) {
        baseQuery.should(QueryBuilders.matchQuery(TablePredictionEsBridge.Field.tableSignature.name(), header));
      }
    }
  }

  /**
   * finds maximum number of intersections between given table signature and TableData.
   * TableData may include one or more table headers. It finds first 3 rows in tableData and calculate
   * intersections with tableSignature that was extracted from ES.
   *
   * @param tableSignature was extracted from ES. It contains only one row of header.
   * @param tableId is unique id that is generated from page and indexInPage of a table.
   * @param tableData contains actual data that was extracted during data extraction process. It can have one or more header rows.
   * @return header index and max number of intersections
   */
  private TableHeaderIntersectionData findMaxTableIntersection(final List<String> tableSignature, final String tableId,
      final TableData tableData) {
    Integer headerIndex = 0;
    Integer maxIntersection = 0;
    List<Integer> headerIntersections = tableData.getExtractedValue().subList(0, Math.min(tableData.getExtractedValue().size(),
        DocumentUnderstandingTableEsPredictionService.MAX_HEADER_PREDICTION_ROWS)).stream()
        .mapToInt(row -> CollectionUtils.intersection(row, tableSignature).size())
        .boxed().collect(Collectors.toList());
    for (int i = 0; i < headerIntersections.size(); i++) {
      if (headerIntersections.get(i) > maxIntersection) {
        headerIndex = i;
        maxIntersection = headerIntersections.get(i);
      }
    }
    return new TableHeaderIntersectionData(tableId, headerIndex, maxIntersection);
  }

  private Map<String, QName> mapRecordFieldsToQName(final CustomDatatype customDatatype, final Set<String> fields) {
    return customDatatype.getFields(CustomFieldType.COMPLEX)
        .stream()
        .filter(field -> fields == null || fields.contains(field.getName()))
        // Some records may not be explicitly mapped as we only proactively map the nested fields within the table
        .filter(CustomComplexField.class::isInstance)
        .map(CustomComplexField.class::cast)
        .collect(Collectors.toMap(CustomField::getName, field -> QName.valueOf(field.getCustomDatatype().getQName())));
  }

  private static class TableHeaderIntersectionData {
    private final String tableId;
    private int headerIndex;
    private int maxIntersections;

    public TableHeaderIntersectionData(final String tableId, final int headerIndex, final int maxIntersections) {
      this.tableId = tableId;
      this.headerIndex = headerIndex;
      this.maxIntersections = maxIntersections;
    }

    public String getTableId() {
      return tableId;
    }

    public int getHeaderIndex() {
      return headerIndex;
    }

    public void setHeaderIndex(final int headerIndex) {
      this.headerIndex = headerIndex;
    }

    public int getMaxIntersections() {
      return maxIntersections;
    }

    public void setMaxIntersections(final int maxIntersections) {
      this.maxIntersections = maxIntersections;
    }
  }
}
