/*
 * Finds table entries in one Elasticsearch index whose parentCdtQName term equals a given name,
 * and returns each hit's source as a map of strings. queryParentQName builds the filter query,
 * runs it through the client from the client manager, and converts the hits. An IOException from
 * the search is rethrown as an EsSearchException.
 */
package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.documentunderstanding.exception.EsSearchException;

import java.io.IOException;
import java.util.ArrayList;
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

public class TableEsDebugQueryService implements TableQueryService {

    private final ClientManager clientMgr;
    /**
     * Name of the only index searched; getIndex reports it.
     */
    private final String index;

    //Table QueryService in order to obtain parent table qName.
    TableEsDebugQueryService(ClientManager clientMgr, String index) {
        this.clientMgr = clientMgr;
        this.index = index;
    }

    @Override
    public String getIndex() {
        return index;
    }

    @Override
    public List<Map<String, String>> queryParentQName(String qName) {
        List<Map<String, String>> results = new ArrayList<>();
        try {
            SearchRequest searchRequest = buildSearch(qName);
            // Each call runs one search with no paging, so only the hits of that single response
            // are returned.
            SearchResponse response = clientMgr.get().search(searchRequest, RequestOptions.DEFAULT);
            results.addAll(parseSearchResponse(response));
            return results;
        } catch (IOException e) {
            throw new EsSearchException("Failed to execute search due to an IOException", e);
        }
    }

    private SearchRequest buildSearch(String qName) {
        // Both conditions are filter clauses, so each must match exactly and neither affects
        // scoring: the parent name term, and the table entry type in the _t field.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery(TablePredictionEsBridge.Field.parentCdtQName.name(), qName))
                .filter(QueryBuilders.termQuery("_t", TablePredictionEsBridge.TABLE_ENTRY_TYPE));
        // At most 10000 hits are requested in the single response.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(10000)
                .query(boolQueryBuilder);

        return new SearchRequest(index)
                .source(searchSourceBuilder)
                .searchType(SearchType.QUERY_THEN_FETCH);
    }

    /**
     * Every source value is converted with toString, so nested values arrive as their string forms
     * rather than as structured data.
     */
    private List<Map<String, String>> parseSearchResponse(SearchResponse response) {
        return Arrays.stream(response.getHits().getHits())
                .map(SearchHit::getSourceAsMap)
                .map(map -> map.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()))
                ).collect(Collectors.toList());
    }
}
