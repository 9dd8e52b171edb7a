/*
 * Base for queue managers whose processMessages returns a list of messages; DownloadQueueManager,
 * for one, returns the tokens that should be retried.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.appiancorp.security.auth.SecurityEscalator;

import java.util.List;

public abstract class ListQueueManager<T extends DocExtractMessageToken> extends QueueManager<T> {

    public ListQueueManager(DocExtractJobService docExtractJobService, SecurityEscalator securityEscalator) {
        super(docExtractJobService, securityEscalator);
    }


    protected abstract List<T> processMessages(List<T> messages);
}
