/*
 * Registers the prediction metrics beans with Spring. The two collectors are the existing static
 * singletons, while the recorders are created here and wired through their constructors. One
 * StraightThroughProcessedProductMetricsRecorder bean is injected into both the Custom Entity
 * Extraction recorder and the legacy recorder. Those two are then injected into
 * AiSkillProductMetricsRecorder, which picks between them on each call.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring metrics config for prediction operations.
 */
@Configuration
public class DocExtractPredictionMetricsSpringConfig {

  /**
   * Get the bean of the Doc Extract Prediction Metrics Collector
   */
  @Bean
  DocExtractPredictionMetricsCollector docExtractPredictionMetricsCollector() {
    // Returns the static instance instead of constructing one, so the bean and direct static users
    // share the same metric objects.
    return DocExtractPredictionMetricsCollectorImpl.DOC_EXTRACT_PREDICTION_METRICS_COLLECTOR;
  }

  @Bean
  WriteReconciliationsMetricsCollector writeReconciliationsMetricsCollector() {
    return WriteReconciliationsMetricsCollector.WRITE_RECONCILIATIONS_METRICS_COLLECTOR;
  }

  @Bean
  TableMappingTypeMetricRecorder tableMappingTypeMetricRecorder() {
    return new TableMappingTypeMetricRecorder();
  }

  @Bean
  ReconcileProductMetricsRecorder reconcileProductMetricsRecorder(
      TableMappingTypeMetricRecorder tableMappingTypeMetricRecorder) {
    return new ReconcileProductMetricsRecorder(tableMappingTypeMetricRecorder);
  }

  /**
   * This bean method's name differs from the parameter names that request it, and Spring still
   * resolves those parameters by type because this config declares only one bean of that type.
   */
  @Bean
  StraightThroughProcessedProductMetricsRecorder straightThroughProcessedMetricsRecorder() {
    return new StraightThroughProcessedProductMetricsRecorder(ProductMetricsAggregatedDataCollector.getCollector());
  }

  @Bean
  CustomEntityExtractionProductMetricsRecorder customEntityExtractionProductMetricsRecorder(
      StraightThroughProcessedProductMetricsRecorder straightThroughProcessedProductMetricsRecorder) {
    // This recorder and the straight-through recorder both get their collector from the static
    // getCollector call rather than from a bean.
    return new CustomEntityExtractionProductMetricsRecorder(ProductMetricsAggregatedDataCollector.getCollector(),
        straightThroughProcessedProductMetricsRecorder);
  }

  @Bean
  LegacyAiSkillProductMetricsRecorder legacyAiSkillProductMetricsRecorder(
      StraightThroughProcessedProductMetricsRecorder straightThroughProcessedProductMetricsRecorder) {
    return new LegacyAiSkillProductMetricsRecorder(straightThroughProcessedProductMetricsRecorder);
  }

  @Bean
  AiSkillProductMetricsRecorder aiSkillProductMetricsRecorder(
      CustomEntityExtractionProductMetricsRecorder customEntityExtractionProductMetricsRecorder,
      LegacyAiSkillProductMetricsRecorder legacyAiSkillProductMetricsRecorder) {
    return new AiSkillProductMetricsRecorder(
        customEntityExtractionProductMetricsRecorder, legacyAiSkillProductMetricsRecorder);
  }
}
