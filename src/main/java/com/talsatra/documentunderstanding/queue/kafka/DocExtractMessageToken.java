package com.talsatra.documentunderstanding.queue.kafka;

/**
 * Hold information necessary to perform messaging in our queue
 */
public interface DocExtractMessageToken {
}
