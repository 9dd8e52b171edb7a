/*
 * Wires the three Kafka-backed document extraction queues (pending, batch and download) into
 * Spring. Each queue gets a message handler, a topic bean wrapping that handler, a queue manager
 * and a consumer. All three handlers share one MessageTokenSerializer, and all three consumers
 * share one KafkaMonitoringConfiguration and the KafkaTopicManager imported from the Kafka config.
 * The batch and download managers also share the static metrics collector constant. Building a
 * consumer bean registers it with the topic manager, so the consumers depend on their managers and
 * on the monitoring bean being created first, which Spring ensures through the constructor
 * arguments.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.DocExtractJobServiceSpringConfig;
import com.talsatra.documentunderstanding.queue.metrics.DocExtractKafkaMetricsCollectorImpl;
import com.talsatra.kafka.KafkaInAeSpringConfig;
import com.talsatra.kafka.KafkaTopicManager;
import com.appiancorp.common.topology.TalsatraTopologySpringConfig;
import com.appiancorp.security.auth.SecurityContextHelperSpringConfig;
import com.appiancorp.security.auth.SecurityEscalator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DocExtractJobServiceSpringConfig.class,
        DocumentUnderstandingCommonSpringConfig.class,
        DocumentUnderstandingClientSpringConfig.class,
        KafkaInAeSpringConfig.class,
        SecurityContextHelperSpringConfig.class,
        TalsatraTopologySpringConfig.class
})
public class DocumentUnderstandingQueueSpringConfig
{
    // Singleton by default, so Spring injects the same serializer instance into every handler
    // below and all three topics encode tokens the same way.
    @Bean
    public MessageTokenSerializer messageTokenSerializer()
    {
        return new MessageTokenSerializer();
    }

    // Shared by all three consumers; the download consumer reads its high-water marks through
    // method references, so values are taken from this object on each call rather than copied at
    // startup.
    @Bean
    public KafkaMonitoringConfiguration kafkaMonitoringConfiguration()
    {
        return new KafkaMonitoringConfiguration();
    }

    @Bean
    public PendingMessageHandler pendingMessageHandler(final MessageTokenSerializer messageTokenSerializer)
    {
        return new PendingMessageHandler(messageTokenSerializer);
    }

    @Bean
    public BatchMessageHandler batchMessageHandler(final MessageTokenSerializer messageTokenSerializer)
    {
        return new BatchMessageHandler(messageTokenSerializer);
    }

    @Bean
    public DownloadMessageHandler downloadMessageHandler(final MessageTokenSerializer messageTokenSerializer)
    {
        return new DownloadMessageHandler(messageTokenSerializer);
    }

    // The bean is named batchManager after the method, but consumers receive it by type. The
    // qualifier picks the admin escalator among SecurityEscalator beans. The metrics collector is
    // a static constant, not a bean, so it cannot be overridden through Spring.
    @Bean
    public BatchQueueManager batchManager(final KafkaTopicManager kafkaTopicManager,
                                          final @Qualifier("ADMIN_SECURITY_ESCALATOR") SecurityEscalator securityEscalator,
                                          final DocExtractJobService docExtractJobService,
                                          final DocumentUnderstandingClientProvider documentUnderstandingClientProvider,
                                          final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration)
    {
        return new BatchQueueManager(docExtractJobService, kafkaTopicManager, securityEscalator,
                DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR,
                documentUnderstandingClientProvider, documentExtractionLimitsConfiguration);
    }

    @Bean
    public BatchKafkaTopic batchKafkaTopic(final BatchMessageHandler batchMessageHandler){
        return new BatchKafkaTopic(batchMessageHandler);
    }

    @Bean
    public BatchKafkaConsumer batchKafkaConsumer(KafkaMonitoringConfiguration kafkaMonitoringConfiguration,
                                                 BatchQueueManager batchQueueManager,
                                                 KafkaTopicManager kafkaTopicManager){
        return new BatchKafkaConsumer(kafkaMonitoringConfiguration, batchQueueManager, kafkaTopicManager);
    }

    // Unlike the batch and download managers, this one receives no metrics collector. Its
    // constructor takes the arguments in a different order from this method's parameters.
    @Bean
    public PendingQueueManager pendingManager(final KafkaTopicManager kafkaTopicManager,
                                              final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration,
                                              final @Qualifier("ADMIN_SECURITY_ESCALATOR") SecurityEscalator securityEscalator,
                                              final DocExtractJobService docExtractJobService,
                                              final DocumentUnderstandingClientProvider clientProvider)
    {
        return new PendingQueueManager(docExtractJobService, documentExtractionLimitsConfiguration,
                kafkaTopicManager, securityEscalator, clientProvider);
    }

    // Topic beans only pair a topic name with its handler; the handler is what turns tokens into
    // Kafka bytes and back.
    @Bean
    public PendingKafkaTopic pendingKafkaTopic(final PendingMessageHandler pendingMessageHandler) {
        return new PendingKafkaTopic(pendingMessageHandler);
    }

    // Only the pending and download consumers also receive the limits configuration, which the
    // download consumer uses for its concurrency.
    @Bean
    public PendingKafkaConsumer pendingKafkaConsumer(DocumentExtractionLimitsConfiguration limitsConfiguration,
                                                     KafkaMonitoringConfiguration kafkaMonitoringConfiguration,
                                                     PendingQueueManager pendingQueueManager,
                                                     KafkaTopicManager kafkaTopicManager){
        return new PendingKafkaConsumer(limitsConfiguration, kafkaMonitoringConfiguration, pendingQueueManager,
                                        kafkaTopicManager);
    }

    // Unlike the batch and pending managers, this manager gets no KafkaTopicManager but does get
    // the content service adapter.
    @Bean
    public DownloadQueueManager downloadQueueManager(final DocExtractJobService docExtractJobService,
                                                     final @Qualifier("ADMIN_SECURITY_ESCALATOR") SecurityEscalator securityEscalator,
                                                     final DocumentUnderstandingClientProvider clientProvider,
                                                     final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                                     final DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration)
    {
        return new DownloadQueueManager(docExtractJobService, securityEscalator,
                DocExtractKafkaMetricsCollectorImpl.DOC_EXTRACT_KAFKA_METRICS_COLLECTOR, clientProvider,
                contentServiceAdapter, documentExtractionLimitsConfiguration);
    }

    @Bean
    public DownloadKafkaTopic downloadKafkaTopic(final DownloadMessageHandler downloadMessageHandler) {
        return new DownloadKafkaTopic(downloadMessageHandler);
    }

    @Bean
    public DownloadKafkaConsumer downloadKafkaConsumer(DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration,
                                                       KafkaMonitoringConfiguration kafkaMonitoringConfiguration,
                                                       DownloadQueueManager downloadQueueManager,
                                                       KafkaTopicManager kafkaTopicManager){
        // Built inline rather than as a bean, so this retry strategy belongs to this one consumer.
        // It holds the same downloadQueueManager instance the consumer uses for dead-lettering and
        // record counting.
        RetryListProcessStrategy retryListProcessStrategy = new RetryListProcessStrategy(downloadQueueManager, kafkaTopicManager);
        // Constructing the consumer registers it with kafkaTopicManager as a side effect.
        return new DownloadKafkaConsumer(documentExtractionLimitsConfiguration, kafkaMonitoringConfiguration,
                retryListProcessStrategy, downloadQueueManager, kafkaTopicManager);
    }
}
