/*
 * Queues snippet predictions as Elasticsearch upserts in a BulkProcessor that sends them in
 * batches, and offers delete-by-query and refresh on the same index. Each entry becomes an update
 * keyed by its id. The first write inserts the full document with counter 1; later writes of that
 * id only reset _ts and increment counter. Every public delete, refresh and close flushes the
 * queue first.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingWriteService;
import com.appiancorp.type.util.DatatypeUtils;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

/**
 * Snippet write service for ElasticSearch.
 */
public class DocumentUnderstandingSnippetEsWriteService implements DocumentUnderstandingWriteService<SnippetPrediction>, AutoCloseable {

  /**
   * With 0 concurrent requests, a bulk is sent on the thread that triggers it, and add or flush
   * waits for it to finish rather than batching in the background.
   */
  private static final int CONCURRENT_REQUESTS = 0;
  /**
   * A batch goes out when 1000 actions or 5 MB are queued, whichever comes first. The one-second
   * interval also sends smaller batches that never reach either limit.
   */
  private static final TimeValue FLUSH_INTERVAL = TimeValue.timeValueSeconds(1);
  private static final int BULK_ACTIONS_THRESHOLD = 1000;
  private static final ByteSizeValue BULK_SIZE_THRESHOLD = new ByteSizeValue(5, ByteSizeUnit.MB);
  private static final BackoffPolicy BACKOFF_POLICY = BackoffPolicy.exponentialBackoff();
  /**
   * Two writers updating the same id at once cause version conflicts; each update is retried up to
   * 10 times before its item fails.
   */
  private static final int RETRY_ON_CONFLICT = 10;

  private static final Logger LOG = Logger.getLogger(DocumentUnderstandingSnippetEsWriteService.class);

  private final RestHighLevelClient restClient;
  private final String index;
  private final BulkProcessor processor;

  public DocumentUnderstandingSnippetEsWriteService(ClientProvider clientProvider, String index) {
    this.restClient = clientProvider.get();
    this.index = index;

    // Each batch goes through the client's async bulk call. setGlobalIndex supplies the target
    // index, which toUpsert never sets on its requests.
    this.processor = BulkProcessor.builder((request, bulkListener) ->
        restClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
      new BulkProcessorActionListener()
    )
      .setGlobalIndex(index)
      .setConcurrentRequests(CONCURRENT_REQUESTS)
      .setFlushInterval(FLUSH_INTERVAL)
      .setBulkActions(BULK_ACTIONS_THRESHOLD)
      .setBulkSize(BULK_SIZE_THRESHOLD)
      .setBackoffPolicy(BACKOFF_POLICY)
      .build();
  }

  @Override
  public void storeReconciliations(List<SnippetPrediction> entries) {
    // Entries missing any field are dropped without notice. The rest are only queued and may not
    // be searchable until a flush, the interval or forceUpdates.
    entries.stream()
      .filter(DocumentUnderstandingSnippetEsWriteService::allFieldsPresent)
      .map(DocumentUnderstandingSnippetEsWriteService::toUpsert)
      .forEach(processor::add);
  }

  private static boolean allFieldsPresent(SnippetPrediction prediction) {
    return (prediction.getCdtFieldName() != null) && (prediction.getCdtQName() != null) && (prediction.getJsonBlob() != null);
  }

  private static UpdateRequest toUpsert(SnippetPrediction entry) {
    // This document is used only when no entry with the id exists. Otherwise the script runs and
    // the stored names and jsonBlob stay as first written. Storing one id three times yields
    // counter 3 with the first blob.
    ImmutableMap<String, Object> upsert = ImmutableMap.<String, Object>builder()
      .put("_t", SnippetPredictionEsBridge.SNIPPET_ENTRY_TYPE)
      .put("_ts", System.currentTimeMillis())
      .put(SnippetPredictionEsBridge.Field.cdtQName.name(), DatatypeUtils.getOriginalQNameIfDeactivated(entry.getCdtQName()))
      .put(SnippetPredictionEsBridge.Field.cdtFieldName.name(), entry.getCdtFieldName())
      .put(SnippetPredictionEsBridge.Field.jsonBlob.name(), entry.getJsonBlobAsString())
      .put(SnippetPredictionEsBridge.Field.counter.name(), 1)
      .build();

    // On update, refresh the timestamp and increment the counter of the existing entry
    Script script = new Script(
      ScriptType.INLINE,
      "painless",
      String.format("ctx._source.%s = params.timestamp; ctx._source.%s++;", "_ts", SnippetPredictionEsBridge.Field.counter.name()),
      ImmutableMap.of(),
      ImmutableMap.of("timestamp", System.currentTimeMillis()));

    return new UpdateRequest()
      .id(entry.getId())
      .script(script)
      .retryOnConflict(RETRY_ON_CONFLICT)
      .upsert(upsert);
  }

  @Override
  public String getIndex() {
    return index;
  }

  @Override
  public void deleteAll() {
    // Flushing first sends queued upserts before the delete, so they can't be indexed afterwards
    // and bring deleted entries back.
    processor.flush();
    deleteAll(QueryBuilders.matchAllQuery());
  }

  @Override
  public void deleteAll(String qName) {
    processor.flush();
    QueryBuilder filter = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery(SnippetPredictionEsBridge.Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termQuery("_t", SnippetPredictionEsBridge.SNIPPET_ENTRY_TYPE));
    deleteAll(filter);
  }

  private void deleteAll(QueryBuilder filter) {
    // setRefresh(true) refreshes after deleting, so an immediate search no longer sees removed
    // entries. An IOException here is rethrown unchecked, while refresh failures in forceUpdates
    // are only logged.
    DeleteByQueryRequest request = new DeleteByQueryRequest(index).setQuery(filter).setRefresh(true);
    try {
      restClient.deleteByQuery(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      throw new UncheckedIOException("Bulk delete failed due to an IOException.", e);
    }
  }

  @Override
  public void forceUpdates() {
    processor.flush();
    // Flushing then refreshing makes every entry stored so far visible to searches at once, rather
    // than after the index's periodic refresh.
    RefreshRequest request = new RefreshRequest(index);
    try {
      restClient.indices().refresh(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      LOG.debug("Index refresh failed due to an IOException.", e);
    }
  }

  @Override
  public void close() {
    processor.flush();
    processor.close();
  }

  /**
   * Logging listener for bulk requests
   */
  private static class BulkProcessorActionListener implements BulkProcessor.Listener {
    @Override
    public void beforeBulk(long executionId, BulkRequest request) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Executing bulk request[id=%d, size=%dB, requests=%d]",
          executionId, request.estimatedSizeInBytes(), request.numberOfActions()));
      }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
      // Item-level failures reach only the log, not callers of storeReconciliations.
      if (response.hasFailures()) {
        LOG.error(String.format("Bulk request[id=%d] has failures. %s", executionId, response.buildFailureMessage()));
      } else if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Bulk request[id=%d] succeeded", executionId));
      }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
      // Called when the whole bulk request fails, such as on a connection error; it too is only
      // logged.
      LOG.error(String.format("Bulk request[id=%d] failed.", executionId), failure);
    }
  }
}
