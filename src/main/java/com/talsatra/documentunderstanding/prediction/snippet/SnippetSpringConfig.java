/*
 * Spring wiring for snippet-based prediction, importing the common, Elasticsearch, type and
 * metrics configurations that supply the executor, metrics collector and feature toggles. Four
 * AtomicSnippetEsPredictionService beans are built, each a different algorithm sharing the same
 * three collaborators. The DocumentUnderstandingSnippetEsPredictionService bean then receives
 * those algorithm beans as a list, together with the toggles and metrics collector.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.prediction.SearchRequestExecutor;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;
import com.appiancorp.type.TypeSpringConfig;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        DocumentUnderstandingCommonSpringConfig.class,
        SnippetEsSpringConfig.class,
        TypeSpringConfig.class,
        DocExtractPredictionMetricsSpringConfig.class,
})
public class SnippetSpringConfig {

    // Spring resolves the executor by type; if more than one SearchRequestExecutor bean exists,
    // the parameter name snippetSearchRequestExecutor is used to choose the one wired here.
    @Bean
    public AtomicSnippetEsPredictionService greedyPredictionService(
        SearchRequestExecutor snippetSearchRequestExecutor,
        DocExtractPredictionMetricsCollector predictionMetricsCollector,
        DocumentExtractionFeatureToggles featureToggles
    ) {
        return new GreedySnippetEsPredictionService(snippetSearchRequestExecutor, predictionMetricsCollector, featureToggles);
    }

    // Same dependencies as the greedy bean, but builds the algorithm that matches keys crossed by
    // stored strikethrough annotations.
    @Bean
    public AtomicSnippetEsPredictionService strikethroughPredictionService(
        SearchRequestExecutor snippetSearchRequestExecutor,
        DocExtractPredictionMetricsCollector predictionMetricsCollector,
        DocumentExtractionFeatureToggles featureToggles
    ) {
        return new StrikethroughSnippetEsPredictionService(snippetSearchRequestExecutor, predictionMetricsCollector, featureToggles);
    }

    // Registered under the minimumBoundingBox name and built from
    // MinimumBoundingBoxPredictionService.
    @Bean
    public AtomicSnippetEsPredictionService minimumBoundingBoxPredictionService(
        SearchRequestExecutor snippetSearchRequestExecutor,
        DocExtractPredictionMetricsCollector predictionMetricsCollector,
        DocumentExtractionFeatureToggles featureToggles
    ) {
        return new MinimumBoundingBoxPredictionService(snippetSearchRequestExecutor, predictionMetricsCollector, featureToggles);
    }

    // The bean name says minimumIntersection, but the instance is a
    // MostRecentIntersectionPredictionService; any code injecting by name gets that class.
    @Bean
    public AtomicSnippetEsPredictionService minimumIntersectionPredictionService(
        SearchRequestExecutor snippetSearchRequestExecutor,
        DocExtractPredictionMetricsCollector predictionMetricsCollector,
        DocumentExtractionFeatureToggles featureToggles
    ) {
        return new MostRecentIntersectionPredictionService(snippetSearchRequestExecutor, predictionMetricsCollector, featureToggles);
    }

    // The list parameter is filled by Spring with every AtomicSnippetEsPredictionService bean in
    // the context, including the four declared above, so adding a new algorithm bean of that type
    // makes it part of this list automatically.
    @Bean
    public DocumentUnderstandingSnippetEsPredictionService documentUnderstandingSnippetPredictionService(
        DocumentExtractionFeatureToggles featureToggles,
        List<AtomicSnippetEsPredictionService> services,
        DocExtractPredictionMetricsCollector predictionMetricsCollector
    ) {
        return new DocumentUnderstandingSnippetEsPredictionService(featureToggles, services, predictionMetricsCollector);
    }

}
