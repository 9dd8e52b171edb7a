/*
 * Assembles the top-level document extraction service. It builds a validator from content access,
 * extraction limits and PDF inspection, and the DocumentUnderstandingServiceImpl that ties
 * together content access, the job queue, the extraction clients, prediction, type mapping, value
 * mapping and metrics. The imported configurations supply every collaborator: the prediction
 * configuration provides the prediction facade, and the queue and client configurations provide
 * the job service, Kafka topic manager and client provider. The validator bean is created before
 * the service bean because the service takes it as a parameter, and both are singletons shared
 * with any other bean that asks for them.
 */
package com.talsatra.documentunderstanding;

import com.talsatra.documentunderstanding.cee.CustomEntityExtractionSpringConfig;
import com.talsatra.documentunderstanding.cee.reconcilecontext.MappingResultsFactory;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientSpringConfig;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionClientImpl;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentExtractionValidator;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.metrics.DocExtractJobMetricsSpringConfig;
import com.talsatra.documentunderstanding.metrics.JobMetricsLogger;
import com.talsatra.documentunderstanding.pdf.PdfInspector;
import com.talsatra.documentunderstanding.pdf.PdfMetadataSpringConfig;
import com.talsatra.documentunderstanding.populate.CustomDatatypeMapper;
import com.talsatra.documentunderstanding.populate.ValueMappingApplierFactory;
import com.talsatra.documentunderstanding.populate.ValueMappingSpringConfig;
import com.talsatra.documentunderstanding.prediction.DocumentUnderstandingEsPredictionFacade;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDataTypeFactory;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDataTypeFactorySpringConfig;
import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.CdtTypeInfoRetriever;
import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.TypeInfoRetriever;
import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.TypeInfoRetrieverSpringConfig;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;
import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.DocExtractJobServiceSpringConfig;
import com.talsatra.documentunderstanding.queue.kafka.DocumentUnderstandingQueueSpringConfig;
import com.talsatra.kafka.KafkaTopicManager;
import com.appiancorp.features.EngFeatureTogglesSpringConfig;
import com.appiancorp.security.auth.SecurityContextHelperSpringConfig;
import com.appiancorp.security.auth.SecurityEscalator;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suite.cfg.FeatureToggleConfiguration;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TypeSpringConfig;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  // Spring registers each imported configuration class once, even though several of these are also
  // imported by the prediction configuration and by the root configuration, so listing them again
  // here adds no duplicate beans.
  AiSkillDocExtractionSpringConfig.class,
  CustomDataTypeFactorySpringConfig.class,
  CustomEntityExtractionSpringConfig.class,
  DocExtractJobMetricsSpringConfig.class,
  DocExtractJobServiceSpringConfig.class,
  DocExtractPredictionMetricsSpringConfig.class,
  DocumentUnderstandingCommonSpringConfig.class,
  DocumentUnderstandingClientSpringConfig.class,
  DocumentUnderstandingEsPredictionSpringConfig.class,
  DocumentUnderstandingQueueSpringConfig.class,
  EngFeatureTogglesSpringConfig.class,
  PdfMetadataSpringConfig.class,
  SecurityContextHelperSpringConfig.class,
  TypeInfoRetrieverSpringConfig.class,
  TypeSpringConfig.class,
  ValueMappingSpringConfig.class
})
public class DocumentUnderstandingServiceSpringConfig {

  // The validator draws on the content service adapter, the extraction limits and the PDF
  // inspector. Declaring it as its own bean means the service below and any other consumer receive
  // the same instance.
  @Bean
  public DocumentExtractionValidator documentExtractionValidator(
    DocumentUnderstandingContentServiceAdapter documentUnderstandingContentServiceAdapter,
    DocumentExtractionLimitsConfiguration documentExtractionLimitsConfiguration,
    PdfInspector pdfInspector) {
    return new DocumentExtractionValidator(documentUnderstandingContentServiceAdapter, documentExtractionLimitsConfiguration, pdfInspector);
  }

  // Declared with the interface as its return type, so other beans are wired against
  // DocumentUnderstandingService rather than the implementation class. The @Qualifier picks the
  // SecurityEscalator bean named ADMIN_SECURITY_ESCALATOR; without it Spring could not choose when
  // more than one SecurityEscalator bean exists, and if no bean has that name the context fails to
  // start.
  @Bean
  public DocumentUnderstandingService documentUnderstandingService(DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                                                   DocExtractJobService docExtractJobService,
                                                                   DocumentUnderstandingClientProvider documentUnderstandingClientProvider,
                                                                   DocumentUnderstandingEsPredictionFacade esPredictionFacade,
                                                                   KafkaTopicManager kafkaTopicManager,
                                                                   DocumentExtractionValidator documentExtractionValidator,
                                                                   ExtendedDataTypeProvider extendedDataTypeProvider,
                                                                   DocExtractPredictionMetricsCollector docExtractPredictionMetricsCollector,
                                                                   @Qualifier("ADMIN_SECURITY_ESCALATOR") SecurityEscalator securityEscalator,
                                                                   JobMetricsLogger jobMetricsLogger,
                                                                   DocumentExtractionConfiguration documentExtractionConfiguration,
                                                                   DocumentExtractionFeatureToggles documentExtractionFeatureToggles,
                                                                   FeatureToggleConfiguration featureToggleConfiguration,
                                                                   AiSkillDocExtractionClientImpl aiSkillDocExtractionClient,
                                                                   CustomDataTypeFactory customDataTypeFactory,
                                                                   CustomDatatypeMapper customDatatypeMapper,
                                                                   ValueMappingApplierFactory valueMappingApplierFactory,
                                                                   TypeInfoRetriever typeInfoRetriever,
                                                                   CdtTypeInfoRetriever cdtTypeInfoRetriever,
                                                                   MappingResultsFactory mappingResultsFactory) {
    // Arguments are passed by position. The constructor expects the two type-info retrievers
    // before the custom data type factory, datatype mapper and value-mapping applier factory,
    // which is not the order of the parameter list, so a new dependency must be inserted where the
    // constructor takes it.
    return new DocumentUnderstandingServiceImpl(contentServiceAdapter, docExtractJobService, documentUnderstandingClientProvider, esPredictionFacade,
      kafkaTopicManager, documentExtractionValidator, extendedDataTypeProvider, docExtractPredictionMetricsCollector,
      securityEscalator, jobMetricsLogger, documentExtractionConfiguration, documentExtractionFeatureToggles, featureToggleConfiguration,
      aiSkillDocExtractionClient, typeInfoRetriever, cdtTypeInfoRetriever, customDataTypeFactory, customDatatypeMapper, valueMappingApplierFactory, mappingResultsFactory);
  }
}
