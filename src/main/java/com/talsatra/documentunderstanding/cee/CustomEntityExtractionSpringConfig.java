/*
 * Spring configuration that wires the reconcile-context components used for custom entity
 * extraction. Four leaf components are created with no arguments. They are injected by type into
 * CustomEntityExtractionMappingResultsPopulator, which MappingResultsFactory then receives
 * together with LegacyMappingResultsPopulator. Spring resolves each method parameter from beans in
 * the context, so each type must have exactly one candidate bean or startup fails.
 */
package com.talsatra.documentunderstanding.cee;

import com.talsatra.documentunderstanding.cee.reconcilecontext.CustomEntityExtractionMappingResultsPopulator;
import com.talsatra.documentunderstanding.cee.reconcilecontext.CustomEntityExtractionPopulatedValueCombiner;
import com.talsatra.documentunderstanding.cee.reconcilecontext.CustomEntityExtractionResultsToKeyDataConverter;
import com.talsatra.documentunderstanding.cee.reconcilecontext.FieldNamesToKeyDataCombiner;
import com.talsatra.documentunderstanding.cee.reconcilecontext.InterpretedKeyValuePairsCombiner;
import com.talsatra.documentunderstanding.cee.reconcilecontext.LegacyMappingResultsPopulator;
import com.talsatra.documentunderstanding.cee.reconcilecontext.MappingResultsFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomEntityExtractionSpringConfig {

    /**
     * This combiner bean is separate from the static instance that CustomEntityExtractionData
     * creates for its own merge calls.
     */
    @Bean
    public CustomEntityExtractionPopulatedValueCombiner customEntityExtractionPopulatedValueCombiner() {
        return new CustomEntityExtractionPopulatedValueCombiner();
    }

    @Bean
    public CustomEntityExtractionResultsToKeyDataConverter customEntityExtractionResultsToKeyDataConverter() {
        return new CustomEntityExtractionResultsToKeyDataConverter();
    }

    @Bean
    public InterpretedKeyValuePairsCombiner interpretedKeyValuePairsCombiner() {
        return new InterpretedKeyValuePairsCombiner();
    }

    @Bean
    public FieldNamesToKeyDataCombiner fieldNamesToKeyDataCombiner() {
        return new FieldNamesToKeyDataCombiner();
    }

    /**
     * The parameter order here must match the populator constructor: converter, field-name
     * combiner, value combiner, then key-value combiner.
     */
    @Bean
    public CustomEntityExtractionMappingResultsPopulator customEntityExtractionMappingResultsPopulator(
            CustomEntityExtractionResultsToKeyDataConverter customEntityExtractionResultsToKeyDataConverter,
            FieldNamesToKeyDataCombiner fieldNamesToKeyDataCombiner,
            CustomEntityExtractionPopulatedValueCombiner customEntityExtractionPopulatedValueCombiner,
            InterpretedKeyValuePairsCombiner interpretedKeyValuePairsCombiner
    ) {
        return new CustomEntityExtractionMappingResultsPopulator(
                customEntityExtractionResultsToKeyDataConverter,
                fieldNamesToKeyDataCombiner,
                customEntityExtractionPopulatedValueCombiner,
                interpretedKeyValuePairsCombiner);
    }

    /**
     * The legacy populator needs no collaborators.
     */
    @Bean
    public LegacyMappingResultsPopulator legacyMappingResultsPopulator() {
        return new LegacyMappingResultsPopulator();
    }

    /**
     * The factory receives both populators, one for custom entity extraction and one for legacy
     * extraction.
     */
    @Bean
    public MappingResultsFactory mappingResultsFactory(
            CustomEntityExtractionMappingResultsPopulator customEntityExtractionMappingResultsPopulator,
            LegacyMappingResultsPopulator legacyMappingResultsPopulator
    ) {
        return new MappingResultsFactory(customEntityExtractionMappingResultsPopulator, legacyMappingResultsPopulator);
    }
}
