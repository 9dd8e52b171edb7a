/*
 * Converts download tokens to and from Kafka message bytes by delegating to the shared serializer.
 * Outgoing values are JSON text encoded as UTF-8, and incoming bytes are handed straight to the
 * serializer with the target class.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaMessageHandler;

import java.nio.charset.StandardCharsets;

/**
 * Download's TopicHandler, it'll be responsible for transforming a DownloadMessageToken to a byte array and viceversa.
 * @see KafkaMessageHandler
 * @see DownloadMessageToken
 */
public class DownloadMessageHandler implements KafkaMessageHandler<DownloadMessageToken> {
    private final MessageTokenSerializer messageTokenSerializer;

    public DownloadMessageHandler(final MessageTokenSerializer messageTokenSerializer)
    {
        this.messageTokenSerializer = messageTokenSerializer;
    }
    @Override
    public byte[] toKafkaMessageValue(DownloadMessageToken obj)
    {
        // Explicit UTF-8 keeps the bytes independent of the platform default charset.
        return messageTokenSerializer.toJson(obj).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public DownloadMessageToken fromKafkaMessageValue(final byte[] value)
    {
        // The raw bytes go to the serializer undecoded, so reading them back depends on the
        // serializer matching the UTF-8 JSON written above.
        return messageTokenSerializer.fromJson(value, DownloadMessageToken.class);
    }

    @Override
    public Class<?> getSupportedMessageType()
    {
        return DownloadMessageToken.class;
    }
}
