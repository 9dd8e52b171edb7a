package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.kafka.KafkaMessageHandler;
import com.talsatra.kafka.RegisteredKafkaTopic;

@SuppressWarnings("squid:S1068")
/**
 * KafkaTopic for Downloading content from OCR vendors.
 *
 * It implements a RegisteredKafkaTopic to let the Talsatra's Kafka register the topic.
 *
 * The Message forwarded to Kafka is a DownloadMessageToken.
 *
 * @see com.talsatra.kafka.RegisteredKafkaTopic
 * @see com.talsatra.documentunderstanding.queue.kafka.DownloadMessageToken
 */
public class DownloadKafkaTopic implements RegisteredKafkaTopic<DownloadMessageToken> {

    /**
     * Topic Name
     */
    public static final String DOC_EXTRACT_DOWNLOAD_TOPIC = "DOC_EXTRACT_DOWNLOAD_TOPIC";
    private final KafkaMessageHandler<DownloadMessageToken> messageHandler;

    protected DownloadKafkaTopic(final DownloadMessageHandler downloadMessageHandler)
    {
        this.messageHandler = downloadMessageHandler;
    }

    @Override
    public String getTopicName()
    {
        return DOC_EXTRACT_DOWNLOAD_TOPIC;
    }

    @Override
    public KafkaMessageHandler<DownloadMessageToken> getMessageHandler()
    {
        return messageHandler;
    }
}
