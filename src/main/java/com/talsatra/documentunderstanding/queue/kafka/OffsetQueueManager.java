/*
 * Base for queue managers whose processMessages returns an int instead of a list;
 * PendingKafkaConsumer hands that int back unchanged from its own processMessages.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.appiancorp.security.auth.SecurityEscalator;

import java.util.List;

public abstract class OffsetQueueManager<T extends DocExtractMessageToken> extends QueueManager<T> {

    public OffsetQueueManager(DocExtractJobService docExtractJobService, SecurityEscalator securityEscalator) {
        super(docExtractJobService, securityEscalator);
    }

    protected abstract int processMessages(List<T> messages);
}
