/*
 * Converts batch tokens to and from Kafka record values using MessageTokenSerializer. Encoding
 * writes the token's JSON as UTF-8 bytes; decoding hands the raw bytes to the serializer with
 * BatchMessageToken as the target type.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaMessageHandler;

import java.nio.charset.StandardCharsets;

public class BatchMessageHandler implements KafkaMessageHandler<BatchMessageToken>  {

    private final MessageTokenSerializer messageTokenSerializer;

    public BatchMessageHandler(MessageTokenSerializer messageTokenSerializer) {
            this.messageTokenSerializer = messageTokenSerializer;
    }

    @Override
    public byte[] toKafkaMessageValue(BatchMessageToken obj) {
        return messageTokenSerializer.toJson(obj).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public BatchMessageToken fromKafkaMessageValue(byte[] value) {
        return messageTokenSerializer.fromJson(value, BatchMessageToken.class);
    }

    /**
     * Not an override; it reports the same type that BatchKafkaConsumer declares it supports.
     */
    public Class<?> getSupportedMessageType() {
        return BatchMessageToken.class;
    }
}
