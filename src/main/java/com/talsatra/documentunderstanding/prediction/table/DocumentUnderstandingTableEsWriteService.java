/*
 * Queues table predictions as Elasticsearch upserts in a bulk processor, and deletes from or
 * refreshes the same index on demand. storeReconciliations turns each complete prediction into an
 * update. That update either bumps the counter and timestamp on an existing document or inserts a
 * new document with counter 1. Batches go out on size, count or a one-second timer. Both public
 * deletes, forceUpdates and close flush the processor first, so queued upserts reach the server
 * before the delete, refresh or shutdown. Bulk outcomes only go to the listener's log and are
 * never returned to callers.
 */
package com.talsatra.documentunderstanding.prediction.table;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingWriteService;
import com.appiancorp.type.util.DatatypeUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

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
 * Implementation of service to write results of reconciliation when using {@link com.talsatra.dl.repo.es.client.ClientProvider}.
 * This class is AutoCloseable to shutdown the internal {@link #processor}'s consumer pool when the Spring Context is shutdown.
 */
public class DocumentUnderstandingTableEsWriteService implements DocumentUnderstandingWriteService<TablePrediction>, AutoCloseable {

  /**
   * Zero means no bulk request runs alongside new additions: each batch executes on the thread
   * that triggers it, and that thread waits for the response.
   */
  private static final int CONCURRENT_REQUESTS = 0;
  private static final TimeValue FLUSH_INTERVAL = TimeValue.timeValueSeconds(1);
  /**
   * A batch is sent once it reaches 1000 actions or 5 MB, whichever comes first; the one-second
   * interval sends any smaller batch.
   */
  private static final int BULK_ACTIONS_THRESHOLD = 1000;
  private static final ByteSizeValue BULK_SIZE_THRESHOLD = new ByteSizeValue(5, ByteSizeUnit.MB);
  /**
   * Bulk requests the cluster rejects are retried with growing delays before the listener sees the
   * result.
   */
  private static final BackoffPolicy BACKOFF_POLICY = BackoffPolicy.exponentialBackoff();
  /**
   * An update retries up to 10 times when another write to the same id changes the document first,
   * as when equal predictions arrive in the same batch.
   */
  private static final int RETRY_ON_CONFLICT = 10;

  private static final Logger LOG = Logger.getLogger(DocumentUnderstandingTableEsWriteService.class);

  private static final Gson gson = new Gson();

  private final RestHighLevelClient restClient;
  private final String index;
  private final BulkProcessor processor;

  public DocumentUnderstandingTableEsWriteService(ClientProvider clientProvider, String index) {
    this.restClient = clientProvider.get();
    this.index = index;
    // setGlobalIndex supplies the index for every queued action, which is why toUpsert sets none
    // on its requests.
    processor = BulkProcessor.builder((request, bulkListener) ->
            restClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener), new BulkProcessorActionListener())
        .setGlobalIndex(index)
        .setConcurrentRequests(CONCURRENT_REQUESTS)
        .setFlushInterval(FLUSH_INTERVAL)
        .setBulkActions(BULK_ACTIONS_THRESHOLD)
        .setBulkSize(BULK_SIZE_THRESHOLD)
        .setBackoffPolicy(BACKOFF_POLICY)
        .build();
  }

  /**
   * Predictions missing any of these seven values are dropped by storeReconciliations without a
   * log entry or error.
   */
  private static boolean allFieldsPresent(TablePrediction prediction) {
    return prediction.getParentCdtQName() != null &&
        prediction.getParentCdtFieldName() != null &&
        prediction.getChildCdtQName() != null &&
        prediction.getTableSignature() != null &&
        prediction.getColumnNameToFieldMappings() != null &&
        prediction.getPageNumber() != null &&
        prediction.getTableIndexInPage() != null;
  }

  private static UpdateRequest toUpsert(TablePrediction prediction) {

    // Written only when no document has this id yet: counter starts at 1, both CDT names pass
    // through getOriginalQNameIfDeactivated, and the mappings are stored as one JSON string, e.g.
    // {"Qty":"quantity"}.
    final ImmutableMap<String, Object> upsert = ImmutableMap.<String, Object>builder()
        .put("_t", TablePredictionEsBridge.TABLE_ENTRY_TYPE)
        .put("_ts", System.currentTimeMillis())
        .put(TablePredictionEsBridge.Field.parentCdtQName.name(),
            DatatypeUtils.getOriginalQNameIfDeactivated(prediction.getParentCdtQName()))
        .put(TablePredictionEsBridge.Field.parentFieldName.name(), prediction.getParentCdtFieldName())
        .put(TablePredictionEsBridge.Field.childCdtQName.name(),
            DatatypeUtils.getOriginalQNameIfDeactivated(prediction.getChildCdtQName()))
        .put(TablePredictionEsBridge.Field.tableSignature.name(), prediction.getTableSignature())
        .put(TablePredictionEsBridge.Field.mappingsJsonBlob.name(), gson.toJson(prediction.getColumnNameToFieldMappings()))
        .put(TablePredictionEsBridge.Field.pageNumber.name(), prediction.getPageNumber())
        .put(TablePredictionEsBridge.Field.tableIndexInPage.name(), prediction.getTableIndexInPage())
        .put(TablePredictionEsBridge.Field.counter.name(), 1)
        .build();

    // On an existing document the script only sets _ts to the timestamp param and adds one to
    // counter, leaving every other field as stored; a counter of 3 becomes 4. The time goes in as
    // a param, so the script source is identical on every call.
    final Script script = new Script(ScriptType.INLINE,
        "painless",
        String.format("ctx._source.%1$s = params.timestamp; ctx._source.%2$s++;",
            "_ts",
            TablePredictionEsBridge.Field.counter.name()),
        ImmutableMap.of(),
        ImmutableMap.of("timestamp", System.currentTimeMillis()));

    // The id comes from the prediction's hashCode, so equal predictions share one document and are
    // counted rather than duplicated.
    return new UpdateRequest()
        .id(prediction.getId())
        .script(script)
        .retryOnConflict(RETRY_ON_CONFLICT)
        .upsert(upsert);
  }

  @Override
  public void storeReconciliations(List<TablePrediction> reconciledEntries) {
    // Requests are only queued here; they become searchable after a flush sends them and the index
    // refreshes, as forceUpdates does.
    reconciledEntries.stream()
        .filter(DocumentUnderstandingTableEsWriteService::allFieldsPresent)
        .map(DocumentUnderstandingTableEsWriteService::toUpsert)
        .forEach(processor::add);
  }

  @Override
  public String getIndex() {
    return index;
  }

  @Override
  public void deleteAll() {
    // Flushing first sends queued upserts before the delete, so none of them is written afterwards
    // and survives it.
    this.processor.flush();
    // Matches every document in the index, whatever its _t.
    deleteAll(QueryBuilders.matchAllQuery());
  }

  @Override
  public void deleteAll(String qName) {
    this.processor.flush();
    // Only documents whose keyword fields exactly equal both the parent name and the table entry
    // type are deleted; filter clauses skip scoring.
    QueryBuilder filter = QueryBuilders.boolQuery()
        .filter(QueryBuilders.termQuery(TablePredictionEsBridge.Field.parentCdtQName.name(), qName))
        .filter(QueryBuilders.termQuery("_t", TablePredictionEsBridge.TABLE_ENTRY_TYPE));

    deleteAll(filter);
  }

  private void deleteAll(QueryBuilder filter) {
    // setRefresh(true) refreshes the index once deletion finishes, so searches stop returning
    // removed documents.
    DeleteByQueryRequest request = new DeleteByQueryRequest(this.index)
        .setQuery(filter)
        .setRefresh(true);
    try {
      restClient.deleteByQuery(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      throw new UncheckedIOException("Bulk delete failed due to an IOException.", e);
    }
  }

  @Override
  public void forceUpdates() {
    processor.flush();
    // A second flush sends requests that are still pending after the first one.
    processor.flush();
    // The refresh makes flushed writes visible to searches; if it fails, the error is only logged
    // at debug level and the method still returns normally.
    RefreshRequest request = new RefreshRequest(this.index);
    try {
      restClient.indices().refresh(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      LOG.debug("Index refresh failed due to an IOException.", e);
    }
  }


  @Override
  public void close() {
    // Sends whatever is still queued before the processor is closed.
    this.processor.flush();
    this.processor.close();
  }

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
      // Per-item failures, such as a conflict after all retries, are only logged; those items are
      // not queued again.
      if (response.hasFailures()) {
        LOG.error(String.format("Bulk request[id=%d] has failures. %s", executionId, response.buildFailureMessage()));
      } else {
        if (LOG.isTraceEnabled()) {
          LOG.trace(String.format("Bulk request[id=%d] succeeded", executionId));
        }
      }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
      // Called when the whole bulk request fails, e.g. on a connection error; its actions are not
      // queued again.
      LOG.error(String.format("Bulk request[id=%d] failed.", executionId), failure);
    }
  }
}
