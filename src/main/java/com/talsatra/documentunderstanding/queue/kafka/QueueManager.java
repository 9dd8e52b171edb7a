/*
 * Base class for the queue managers. It holds the job service and security escalator shared with
 * subclasses and runs job status updates as admin. It also turns a failed list of messages into
 * one onMessageFailure call per message. Subclasses decide how many polled records to take and
 * what a failure means for a single message.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.OcrOperationStatus;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.appiancorp.security.auth.SecurityEscalator;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for LISTENING to some topic (pending or download)
 */
public abstract class QueueManager<T extends DocExtractMessageToken> {
  private static final Logger LOG = LoggerFactory.getLogger(QueueManager.class);

  protected final DocExtractJobService docExtractJobService;
  protected final SecurityEscalator securityEscalator;

  public QueueManager(DocExtractJobService docExtractJobService,
                      SecurityEscalator securityEscalator) {
    this.docExtractJobService = docExtractJobService;
    this.securityEscalator = securityEscalator;
  }

  /**
   * Runs the service's updateStatus through the escalator with admin rights.
   */
  void updateDocExtractJobStatusInDb(OcrOperationStatus status, Long talsatraJobId) {
    securityEscalator.runAsAdmin(() -> {
      docExtractJobService.updateStatus(talsatraJobId, status);
    });
  }

  /**
   * Given the polled records, returns how many of them to process.
   */
  protected abstract int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> set);

  protected void onMessagesFailure(List<T> messages) {
    try {
      LOG.warn("Document Extraction: Kafka failed to process messages and is committing " + messages.size() + " messages to unblock the queue");
      for (T message : messages) {
        // Each message has its own try, so one failing handler does not stop the remaining
        // messages from being handled.
        try {
          onMessageFailure(message);
        } catch (Exception e) {
          LOG.warn("Document Extraction: Failed to process an errored message", e);
        }
      }
    } catch (Exception e) {
      LOG.warn("Document Extraction: Failed to process the " + messages.size() + " errored messages", e);
    }
  }

  protected abstract void onMessageFailure(T message);
}
