/*
 * Runs Elasticsearch searches against one fixed index. buildSearchRequest wraps a source builder
 * in a request for that index with a 10-second timeout and the query-then-fetch search type.
 * execute sends the request through a client fetched at call time, records duration and failure
 * metrics, and turns I/O errors, empty timed-out results and shard failures into
 * EsSearchException. Callers are expected to build with the first method and then pass the result
 * to the second.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.documentunderstanding.exception.EsSearchException;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.common.monitoring.Stopwatch;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Wrapper class for the low-level ES client's search method used at query time. No expensive initialization is done at
 * construction time; the client is obtained from the provider when a search is executed.
 */
public class SearchRequestExecutor {
  private static final Logger LOG = Logger.getLogger(SearchRequestExecutor.class);

  /**
   * Applied server-side through the source builder. When it expires, Elasticsearch returns
   * whatever it has, flagged as timed out, and execute decides whether that is acceptable.
   */
  private static final TimeValue QUERY_TIMEOUT = TimeValue.timeValueSeconds(10);
  private final ClientProvider clientProvider;
  private final String index;
  private final DocExtractPredictionMetricsCollector metricsCollector;

  public SearchRequestExecutor(ClientProvider clientProvider, String index, DocExtractPredictionMetricsCollector metricsCollector) {
    this.clientProvider = clientProvider;
    this.index = index;
    this.metricsCollector = metricsCollector;
  }

  public SearchResponse execute(SearchRequest request) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Elasticsearch request: " + request);
    }
    SearchResponse response;

    // Record query duration metric.
    Stopwatch stopwatch = new Stopwatch();
    try {
      // The client is fetched from the provider on every search rather than cached in a field.
      response = clientProvider.get().search(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      // Only I/O errors increment the failure count. The duration is still recorded by the finally
      // block before the wrapped exception propagates.
      metricsCollector.incrementQueryFailureCount();
      throw new EsSearchException("Failed to execute search", e);
    } finally {
      long millis = stopwatch.measureMillis();
      metricsCollector.recordQueryDuration(millis);
   }
    if (LOG.isTraceEnabled()) {
      LOG.trace("Elasticsearch response: " + response);
    }

    // The timeout check takes precedence over the shard check. A timed-out response with at least
    // one hit is returned even if some shards also failed.
    if (response.isTimedOut()) {
      // A timed out search may still carry partial results; only fail when nothing was returned
      if (response.getHits().getTotalHits().value == 0) {
        throw new EsSearchException("Timed out executing search");
      }
    } else if (response.getFailedShards() > 0) {
      // Reached only when the search did not time out. Any failed shard, even alongside successful
      // ones, rejects the whole response.
      throw new EsSearchException(
          "Shard failure when executing search: " + Arrays.toString(response.getShardFailures()));
    }
    return response;
  }

  /**
   * timeout() is set on the caller's builder itself, so that builder carries the 10-second timeout
   * afterwards.
   */
  public SearchRequest buildSearchRequest(SearchSourceBuilder searchSourceBuilder) {
    return new SearchRequest(new String[] {index})
        .source(searchSourceBuilder.timeout(QUERY_TIMEOUT))
        .searchType(SearchType.QUERY_THEN_FETCH);
  }

}
