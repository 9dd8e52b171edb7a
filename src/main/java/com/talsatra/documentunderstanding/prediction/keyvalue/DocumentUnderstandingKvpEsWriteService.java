/*
 * Stores reconciled key-value entries in Elasticsearch by turning each one into a scripted upsert
 * and queuing it on a BulkProcessor. The processor sends batches through the REST client's async
 * bulk call and reports counts, durations and failures to the metrics collector through its
 * listener. Entries missing an identifying field, or with a reconciled key over the length limit,
 * are dropped before they are queued. A new id is inserted with counter 1, and an existing id gets
 * its counter incremented and its timestamp refreshed. The delete methods and forceUpdates flush
 * the queue before acting, and close flushes and then shuts the processor down.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingWriteService;
import com.talsatra.documentunderstanding.prediction.MappingType;
import com.talsatra.documentunderstanding.prediction.keyvalue.ReconciledEntryEsBridge.Field;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.appiancorp.type.util.DatatypeUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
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
 * {@link com.talsatra.documentunderstanding.prediction.DocumentUnderstandingWriteService} for Elasticsearch
 * which stores reconciled key value pairs.
 */
public class DocumentUnderstandingKvpEsWriteService
  implements DocumentUnderstandingWriteService<ReconciledEntry>, AutoCloseable {

  /**
   * Zero concurrent requests: queued batches are sent one at a time, never in parallel.
   */
  private static final int CONCURRENT_REQUESTS = 0;
  /**
   * A batch is sent when 1000 actions or 5 MB have accumulated, or after one second, whichever
   * comes first.
   */
  private static final TimeValue FLUSH_INTERVAL = TimeValue.timeValueSeconds(1);
  private static final int BULK_ACTIONS_THRESHOLD = 1000;
  private static final ByteSizeValue BULK_SIZE_THRESHOLD = new ByteSizeValue(5, ByteSizeUnit.MB);
  /**
   * Bulk requests that are rejected are retried with exponentially growing delays before the
   * listener sees a failure.
   */
  private static final BackoffPolicy BACKOFF_POLICY = BackoffPolicy.exponentialBackoff();
  /**
   * Two upserts of the same id can hit a version conflict; each is retried up to 10 times so
   * counter increments are not lost.
   */
  private static final int RETRY_ON_CONFLICT = 10;

  // Entries with longer reconciled keys are not stored
  public static final int RECONCILE_KEY_MAX_LENGTH = 500;

  private static final Logger LOG = Logger.getLogger(DocumentUnderstandingKvpEsWriteService.class);

  private final RestHighLevelClient restClient;
  private final String index;
  private final BulkProcessor processor;
  private final DocumentExtractionFeatureToggles featureToggles;

  private static final Set<MappingType> SUPPORTED_MAPPING_TYPES = EnumSet.of(MappingType.AUTO_MAPPED,
    MappingType.SELECTED_FROM_DOCUMENT);

  public DocumentUnderstandingKvpEsWriteService(ClientProvider clientProvider, String index,
    DocExtractPredictionMetricsCollector metricsCollector, DocumentExtractionFeatureToggles featureToggles) {
    restClient = clientProvider.get();
    this.index = index;
    this.featureToggles = featureToggles;

    // The global index lets the UpdateRequests built in toUpsert leave the index unset.
    processor = BulkProcessor.builder(
      (request, bulkListener) -> restClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
      new BulkProcessorActionListener(metricsCollector)
    )
      .setGlobalIndex(index)
      .setConcurrentRequests(CONCURRENT_REQUESTS)
      .setFlushInterval(FLUSH_INTERVAL)
      .setBulkActions(BULK_ACTIONS_THRESHOLD)
      .setBulkSize(BULK_SIZE_THRESHOLD)
      .setBackoffPolicy(BACKOFF_POLICY).build();
  }

  @Override
  public void storeReconciliations(List<ReconciledEntry> entries) {
    // Filtered entries are dropped silently: a 500-character key is kept, a 501-character key is
    // not. add only queues the upsert, so nothing is written until a threshold, the flush interval
    // or an explicit flush.
    entries.stream()
      .filter(DocumentUnderstandingKvpEsWriteService::allFieldsPresent)
      .filter(e -> e.getReconciledKey().length() <= RECONCILE_KEY_MAX_LENGTH)
      .map(this::toUpsert)
      .forEach(processor::add);
  }

  /**
   * Ensure that all the values needed to uniquely identify a reconciled entry are present
   * @param entry the reconciled entry to examine
   * @return      true only if all of the fields needed to uniquely and completely describe the object are present
   */
  private static boolean allFieldsPresent(ReconciledEntry entry) {
    // A null in any of the four fields rejects the entry, including the normalized key, which the
    // query service sets to null when it builds entries.
    return
      entry.getReconciledKey() != null &&
        entry.getCdtFieldName() != null &&
        entry.getReconciledKeyNormalized() != null &&
        entry.getCdtQName() != null;
  }

  /**
   * Prepares an entry for storage into the key-value database {@link #processor}
   *
   * @param entry The ER instance to convert
   * @return An update request in upsert form
   */
  private UpdateRequest toUpsert(ReconciledEntry entry) {
    // This map is written only when no document with the entry's id exists yet, so counter starts
    // at 1 and _ts is set to the insert time.
    ImmutableMap.Builder<String, Object> upsertBuilder = ImmutableMap.<String, Object>builder()
      .put("_t", ReconciledEntryEsBridge.RECONCILE_ENTRY_TYPE)
      .put("_ts", System.currentTimeMillis())
      .put(Field.cdtQName.name(), DatatypeUtils.getOriginalQNameIfDeactivated(entry.getCdtQName()))
      .put(Field.cdtFieldName.name(), entry.getCdtFieldName())
      .put(Field.reconciledKey.name(), entry.getReconciledKey())
      .put(Field.reconciledKeyNormalized.name(), entry.getReconciledKeyNormalized())
      .put(Field.counter.name(), 1);

    // A missing box or a page of 0 or less stores no jsonBlob, so readers later see a null box and
    // page 0.
    if (entry.getAnnotationBoundingBox() != null && entry.getPage() > 0) {
      /*
       * Only store the jsonBlob if the annotation bounding box (i.e key value annotation bounds) is present
       * and the page is greater than 0.
       */
      upsertBuilder.put(Field.jsonBlob.name(),
        new Gson().toJson(new KeyValueAnnotation(entry.getPage(), entry.getAnnotationBoundingBox())));
    }

    /*
     * Increments the key-value pair counter and updates the document timestamp of an existing entry.
     */
    Script script = new Script(ScriptType.INLINE, "painless",
      String.format("ctx._source.%s++; ctx._source.%s = params.timestamp", Field.counter.name(), "_ts"),
      ImmutableMap.of(),
      ImmutableMap.of("timestamp", System.currentTimeMillis()));

    // The script runs only when the id already exists and touches only counter and _ts: storing an
    // entry twice leaves counter at 2, and a blob from the second call is never written.
    return new UpdateRequest()
      .id(entry.getId())
      .script(script)
      .retryOnConflict(RETRY_ON_CONFLICT)
      .upsert(upsertBuilder.build());
  }

  @Override
  public String getIndex() {
    return index;
  }


  /**
   * Deletes everything from the reconciliation history
   */
  @Override
  public void deleteAll() {
    // Flushing first sends any queued upserts before the delete, so they cannot be written
    // afterward and bring deleted entries back.
    processor.flush();
    deleteAll(QueryBuilders.matchAllQuery());
  }

  @Override
  public void deleteAll(String qName) {
    processor.flush();

    // Only entries of the given qName that carry this type marker are removed; other qNames stay.
    QueryBuilder filter = QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery(Field.cdtQName.name(), qName))
      .filter(QueryBuilders.termQuery("_t", ReconciledEntry.class.getSimpleName()));

    deleteAll(filter);
  }


  private void deleteAll(QueryBuilder filter) {
    // setRefresh(true) makes the deletions visible to the next search without waiting for the
    // periodic refresh.
    DeleteByQueryRequest request = new DeleteByQueryRequest(index)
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
    // Flush then refresh, so queued upserts become searchable right away. A failed refresh is only
    // logged at debug level and the caller is not told.
    processor.flush();
    RefreshRequest request = new RefreshRequest(index);
    try {
      restClient.indices().refresh(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      LOG.debug("Index refresh failed due to an IOException.", e);
    }
  }

  @Override
  public void close() {
    // Flushing before close sends any still-queued upserts instead of leaving them to the
    // processor's shutdown.
    processor.flush();
    processor.close();
  }

  /**
   * Receives bulk callbacks from the processor and turns them into metrics and log lines.
   */
  private static class BulkProcessorActionListener implements BulkProcessor.Listener {

    private final DocExtractPredictionMetricsCollector metricsCollector;

    BulkProcessorActionListener(DocExtractPredictionMetricsCollector metricsCollector) {
      this.metricsCollector = metricsCollector;
    }

    @Override
    public void beforeBulk(long executionId, BulkRequest request) {
      // Counted before sending, so actions in batches that later fail are included in the upsert
      // count too.
      metricsCollector.recordUpsertCount(request.numberOfActions());

      if (LOG.isTraceEnabled()) {
        LOG.trace(
          String.format("Executing bulk request[id=%d, size=%dB, requests=%d]",
            executionId,
            request.estimatedSizeInBytes(),
            request.numberOfActions())
        );
      }

    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
      // Records the server-reported duration of the batch, even when some of its items failed.
      metricsCollector.recordBatchUpsertDuration(response.getTook().getMillis());

      if (response.hasFailures()) {
        // A partial failure counts only the failed items: for a 1000-action batch with 3 failed
        // items, 3 failures are recorded and the batch-failure count rises by one.
        long failureCount = Arrays.stream(response.getItems())
          .filter(BulkItemResponse::isFailed)
          .count();

        metricsCollector.recordUpsertFailureCount(failureCount);
        metricsCollector.incrementBatchedUpsertFailureCount();

        LOG.error(String.format("Bulk request[id=%d] has failures. %s",
          executionId,
          response.buildFailureMessage())
        );
      } else if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Bulk request[id=%d] succeeded", executionId));
      }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
      // The whole request failed, for example after retries ran out, so every action in it is
      // counted as a failure.
      metricsCollector.recordUpsertFailureCount(request.numberOfActions());
      metricsCollector.incrementBatchedUpsertFailureCount();

      LOG.error(String.format("Bulk request[id=%d] failed.", executionId), failure);
    }
  }

}
