/*
 * Binds the poll topic name to BatchMessageHandler so values on DOC_EXTRACT_POLL_TOPIC are
 * converted to and from BatchMessageToken.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaMessageHandler;
import com.talsatra.kafka.RegisteredKafkaTopic;

public class BatchKafkaTopic implements RegisteredKafkaTopic<BatchMessageToken> {
    /**
     * The same constant names the consumer registration and the metrics topic label.
     */
    public static final String DOC_EXTRACT_POLL_TOPIC = "DOC_EXTRACT_POLL_TOPIC";

    private final BatchMessageHandler batchMessageHandler;

    public BatchKafkaTopic(BatchMessageHandler batchMessageHandler) {
        this.batchMessageHandler = batchMessageHandler;
    }

    @Override
    public String getTopicName() {
        return DOC_EXTRACT_POLL_TOPIC;
    }

    @Override
    public KafkaMessageHandler<BatchMessageToken> getMessageHandler() {
        return this.batchMessageHandler;
    }
}
