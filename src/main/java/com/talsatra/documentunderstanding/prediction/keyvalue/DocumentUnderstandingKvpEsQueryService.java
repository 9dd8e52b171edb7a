/*
 * Reads reconciled key-value entries from an Elasticsearch index through the high-level REST
 * client and offers two lookups. queryQName builds a filter-only bool query on the CDT qualified
 * name and the entry type, optionally narrowed to a set of reconciled keys, runs it against the
 * index passed in at construction, and flattens each hit's source into a string map.
 * queryByCdtFieldName asks the shared SearchRequestExecutor to build a request for the newest
 * entries of one CDT field, then turns each hit into a ReconciledEntry, decoding the stored JSON
 * blob with Gson when one is present. Both lookups rethrow an IOException from the client as
 * EsSearchException.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.documentunderstanding.exception.EsSearchException;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Query service for the key-value reconcile database (i.e., annotation or Key-Value pair bounding boxes and their page indexes)
 */
public class DocumentUnderstandingKvpEsQueryService implements KvpQueryService {
  /**
   * Page size for queryByCdtFieldName: only this many entries come back, newest first by _ts.
   */
  private static final int NUMBER_OF_KVP_ENTRIES = 10;
  private final RestHighLevelClient restClient;
  private final String index;
  private final SearchRequestExecutor kvpSearchRequestExecutor;

  /**
   * The client is fetched from the manager once here and reused for every search this service
   * runs.
   */
  DocumentUnderstandingKvpEsQueryService(ClientManager clientMgr, String index, SearchRequestExecutor kvpSearchRequestExecutor) {
    restClient = clientMgr.get();
    this.index = index;
    this.kvpSearchRequestExecutor = kvpSearchRequestExecutor;
  }

  @Override
  public String getIndex() {
    return index;
  }

  @Override
  public List<Map<String, String>> queryQName(String qName, Collection<String> filterByReconcileKeys) {
    List<Map<String, String>> results = new ArrayList<>();
    try {
      SearchRequest searchRequest = buildSearch(qName, filterByReconcileKeys);
      // The client call blocks until the response arrives; an IOException here is wrapped in
      // EsSearchException by the catch below.
      SearchResponse response = restClient.search(searchRequest, RequestOptions.DEFAULT);
      results.addAll(parseSearchResponse(response));
      return results;
    } catch (IOException e) {
      throw new EsSearchException("Failed to execute search due to an IOException", e);
    }
  }

  @Override
  public List<ReconciledEntry> queryByCdtFieldName(String qName, String cdtFieldName) {
    List<ReconciledEntry> results = new ArrayList<>();
    try {
      // Unlike queryQName, the target index of this request is chosen by the executor, not by the
      // index field.
      SearchRequest searchRequest = buildKvpEntriesSearch(qName, cdtFieldName);
      SearchResponse response = restClient.search(searchRequest, RequestOptions.DEFAULT);
      results.addAll(parseSearchResponseAsKvpPredictionList(response));
      return results;
    } catch (IOException e) {
      throw new EsSearchException("Failed to execute search due to an IOException", e);
    }
  }

  /**
   * SearchRequest to return a list of KeyValueAnnotations (stored in jsonblob) for autocomplete
   */
  private SearchRequest buildKvpEntriesSearch(String qName, String cdtFieldName) {
    // Every clause is a filter, so hits are not scored and their order comes only from the _ts
    // sort below.
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery(ReconciledEntryEsBridge.Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termQuery(ReconciledEntryEsBridge.Field.cdtFieldName.name(), cdtFieldName))
      .filter(QueryBuilders.termQuery("_t", ReconciledEntryEsBridge.RECONCILE_ENTRY_TYPE));
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .query(boolQueryBuilder)
      .sort("_ts", SortOrder.DESC)
      .size(NUMBER_OF_KVP_ENTRIES);
    // Building the request is left to the executor, which holds its own index name from the Spring
    // config.
    return kvpSearchRequestExecutor.buildSearchRequest(searchSourceBuilder);
  }

  /**
   * CDT field reconciliation history search for looking up the key value pair and annotations for a particular CDT
   */
  private SearchRequest buildSearch(String qName, Collection<String> filterByReconcileKeys) {
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery(ReconciledEntryEsBridge.Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termQuery("_t", ReconciledEntryEsBridge.RECONCILE_ENTRY_TYPE));

    // A null or empty key collection adds no terms filter, so every entry for the qName is
    // returned rather than none.
    if (filterByReconcileKeys != null && !filterByReconcileKeys.isEmpty()) {
      boolQueryBuilder.filter(QueryBuilders.termsQuery(ReconciledEntryEsBridge.Field.reconciledKey.name(), filterByReconcileKeys));
    }

    // Caps the result at 10000 hits with no paging, so any further matches for the qName are
    // silently left out.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
      .size(10000)
      .query(boolQueryBuilder);
    return new SearchRequest(index)
      .source(searchSourceBuilder)
      .searchType(SearchType.QUERY_THEN_FETCH);
  }

  private List<Map<String, String>> parseSearchResponse(SearchResponse response) {
    // Each source value is turned into a string with toString, so a stored counter of 3 comes back
    // as "3".
    return Arrays.stream(response.getHits().getHits())
      .map(SearchHit::getSourceAsMap)
      .map(map -> map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString())))
      .collect(Collectors.toList());
  }

  private List<ReconciledEntry> parseSearchResponseAsKvpPredictionList(SearchResponse response) {
    return Arrays.stream(response.getHits().getHits())
      .map(hit -> {
        Map<String, Object> source = hit.getSourceAsMap();

        // The casts assume these source fields were stored as strings; the write service stores
        // them from String getters.
        String cdtQName = (String) source.get(ReconciledEntryEsBridge.Field.cdtQName.name());
        String cdtFieldName = (String) source.get(ReconciledEntryEsBridge.Field.cdtFieldName.name());
        String reconciledKey = (String) source.get(ReconciledEntryEsBridge.Field.reconciledKey.name());
        String jsonBlob = (String) source.get(ReconciledEntryEsBridge.Field.jsonBlob.name());

        // The write service stores a blob only when a bounding box exists and the page is above 0,
        // so with no blob the entry gets a null box and page 0.
        if (jsonBlob != null) {
          Gson gson = new Gson();
          KeyValueAnnotation keyValueAnnotation = gson.fromJson(jsonBlob, KeyValueAnnotation.class);
          return new ReconciledEntry(
            cdtQName,
            cdtFieldName,
            reconciledKey,
            null, // don't need the normalized version of the keys
            // jsonblob should always have annotation coordinates and page
            keyValueAnnotation.getAnnotationCoordinates(),
            keyValueAnnotation.getPage());
        }

        // if the jsonblob is not present, just populate the fields we need and leave the KeyValueAnnotation fields untouched
        return new ReconciledEntry(
          cdtQName,
          cdtFieldName,
          reconciledKey,
          null, // don't need the normalized version of the keys
          null,
          0);
      })
      .collect(Collectors.toList());
  }
}
