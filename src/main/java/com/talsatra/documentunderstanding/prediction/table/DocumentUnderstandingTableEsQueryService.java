/*
 * Reads stored table-prediction entries for one parent datatype qName from a single Elasticsearch
 * index and returns them either as string maps or as TablePrediction objects. Both public queries
 * go through queryEsIndex, which builds the request with buildSearch and runs it on the client
 * from the client manager. The two parsers differ only in how each hit's source is shaped.
 */
package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.documentunderstanding.exception.EsSearchException;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class DocumentUnderstandingTableEsQueryService implements TableQueryService {
  private final ClientManager clientMgr;
  private final String index;

  DocumentUnderstandingTableEsQueryService(final ClientManager clientMgr, final String index) {
    this.clientMgr = clientMgr;
    this.index = index;
  }

  @Override
  public String getIndex() {
    return index;
  }

  @Override
  public List<TablePrediction> queryParentQNameAsTablePrediction(final String qName) {
    final SearchResponse response = queryEsIndex(qName);
    return parseSearchResponseAsTablePredictionList(response);
  }

  @Override
  public List<Map<String, String>> queryParentQName(final String qName) {
    final SearchResponse response = queryEsIndex(qName);
    return parseSearchResponse(response);
  }

  /**
   * A failed client call surfaces as the unchecked EsSearchException, so the interface methods
   * declare no checked exception.
   */
  private SearchResponse queryEsIndex(final String qName) {
    try {
      final SearchRequest searchRequest = buildSearch(qName);
      return clientMgr.get().search(searchRequest, RequestOptions.DEFAULT);
    } catch (IOException e) {
      throw new EsSearchException("Failed to execute search due to an IOException", e);
    }
  }

  private SearchRequest buildSearch(final String qName) {
    // Both clauses are filters, so they only narrow the hits and add nothing to the score: a hit
    // must have this exact parentCdtQName and a "_t" value equal to the table entry type.
    final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
        .filter(QueryBuilders.termQuery(TablePredictionEsBridge.Field.parentCdtQName.name(), qName))
        .filter(QueryBuilders.termQuery("_t", TablePredictionEsBridge.TABLE_ENTRY_TYPE));
    // One request returns at most 10000 hits; further matches are not fetched because nothing
    // pages through them.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(10000)
        .query(boolQueryBuilder);
    return new SearchRequest(new String[] { index }).source(searchSourceBuilder).searchType(SearchType.QUERY_THEN_FETCH);
  }

  private List<Map<String, String>> parseSearchResponse(final SearchResponse response) {
    // Every source value is turned into a string with toString, so lists and numbers come back in
    // their text form, and a null value throws NullPointerException.
    return Arrays.stream(response.getHits().getHits())
        .map(SearchHit::getSourceAsMap)
        .map(map -> map
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue()
                    .toString())))
        .collect(Collectors.toList());
  }

  private List<TablePrediction> parseSearchResponseAsTablePredictionList(final SearchResponse response) {
    return Arrays.stream(response.getHits().getHits()).map(hit -> {
      final Map<String, Object> source = hit.getSourceAsMap();
      final String parentCdtQName = (String) source.get(TablePredictionEsBridge.Field.parentCdtQName.name());
      final String parentCdtFieldName = (String) source.get(TablePredictionEsBridge.Field.parentFieldName.name());
      final String childCdtQName = (String) source.get(TablePredictionEsBridge.Field.childCdtQName.name());
      final List<String> tableSignature = (List<String>) source.get(TablePredictionEsBridge.Field.tableSignature.name());
      // The mappings blob is read from its string form into an untyped Map by Gson; if the hit has
      // no mappingsJsonBlob, toString throws NullPointerException.
      final Map<String, String> columnNameToFieldMappings = new Gson()
          .fromJson(source.get(TablePredictionEsBridge.Field.mappingsJsonBlob.name()).toString(), Map.class);
      final Integer pageNumber = (Integer) source.get(TablePredictionEsBridge.Field.pageNumber.name());
      final Integer tableIndexInPage = (Integer) source.get(TablePredictionEsBridge.Field.tableIndexInPage.name());
      return new TablePrediction(parentCdtQName, parentCdtFieldName, childCdtQName, tableSignature, columnNameToFieldMappings, pageNumber,
          tableIndexInPage);
    }).collect(Collectors.toList());
  }

}
