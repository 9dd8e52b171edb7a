/*
 * Reads snippet prediction entries back from Elasticsearch through a SearchRequestExecutor. It
 * returns either all entries of a custom datatype as string maps, or the newest entries of one of
 * its fields as SnippetPrediction objects. Both queries combine exact term filters on keyword
 * fields with the _t entry-type marker, so only documents written as snippet entries match.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Query service for Snippet predictions in ElasticSearch.
 */
public class DocumentUnderstandingSnippetEsQueryService implements SnippetQueryService {
  /**
   * Caps the per-field lookup: combined with the descending _ts sort, it returns at most the 10
   * most recently written entries for a field.
   */
  private static final int NUMBER_OF_SNIPPET_ENTRIES = 10;

  private final SearchRequestExecutor snippetSearchRequestExecutor;
  private final String index;

  /**
   * The executor builds every search request, so the stored index is only reported back through
   * getIndex.
   */
  DocumentUnderstandingSnippetEsQueryService(SearchRequestExecutor snippetSearchRequestExecutor, String index) {
    this.index = index;
    this.snippetSearchRequestExecutor = snippetSearchRequestExecutor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIndex() {
    return index;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, String>> queryQName(String qName) {
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery(SnippetPredictionEsBridge.Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termQuery("_t", SnippetPredictionEsBridge.SNIPPET_ENTRY_TYPE));

    // 10000 is the Elasticsearch default limit on results per request. A datatype with more
    // entries returns only 10000 of them, with no sort applied, since filters give every hit the
    // same score.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .query(boolQueryBuilder)
      .size(10000);

    SearchResponse response = snippetSearchRequestExecutor.execute(snippetSearchRequestExecutor.buildSearchRequest(searchSourceBuilder));

    return parseSearchResponse(response);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<SnippetPrediction> queryByCdtFieldName(String qName, String cdtFieldName) {
    SearchRequest searchRequest = buildSnippetEntriesSearch(qName, cdtFieldName);
    SearchResponse response = snippetSearchRequestExecutor.execute(searchRequest);
    return parseSearchResponseAsSnippetPredictionList(response);
  }

  private SearchRequest buildSnippetEntriesSearch(String qName, String fieldName) {
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery(SnippetPredictionEsBridge.Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termQuery(SnippetPredictionEsBridge.Field.cdtFieldName.name(), fieldName))
      .filter(QueryBuilders.termQuery("_t", SnippetPredictionEsBridge.SNIPPET_ENTRY_TYPE));

    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .query(boolQueryBuilder)
      .sort("_ts", SortOrder.DESC)
      .size(NUMBER_OF_SNIPPET_ENTRIES);

    return snippetSearchRequestExecutor.buildSearchRequest(searchSourceBuilder);
  }

  private List<Map<String, String>> parseSearchResponse(SearchResponse response) {
    // Each source value is replaced by its toString form, so numeric fields come back as text; a
    // counter of 3 becomes "3".
    return Arrays.stream(response.getHits().getHits())
      .map(SearchHit::getSourceAsMap)
      .map(map -> map.entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString())))
      .collect(Collectors.toList());
  }

  private List<SnippetPrediction> parseSearchResponseAsSnippetPredictionList(SearchResponse response) {
    // The order from the descending _ts sort is kept, so the newest entry comes first. _ts and
    // counter are dropped, and jsonBlob stays an unparsed string.
    return Arrays.stream(response.getHits().getHits())
      .map(hit -> {
        Map<String, Object> source = hit.getSourceAsMap();
        String cdtQName = (String)source.get(SnippetPredictionEsBridge.Field.cdtQName.name());
        String cdtFieldName = (String)source.get(SnippetPredictionEsBridge.Field.cdtFieldName.name());
        String jsonBlob = (String)source.get(SnippetPredictionEsBridge.Field.jsonBlob.name());

        return new SnippetPrediction(cdtQName, cdtFieldName, jsonBlob);
      }).collect(Collectors.toList());
  }
}
