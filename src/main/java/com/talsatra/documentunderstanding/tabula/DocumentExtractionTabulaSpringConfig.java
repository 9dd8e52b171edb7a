/*
 * Wires the Tabula table pipeline as Spring beans. The extractor loads the PDF through the content
 * service adapter, adds OCR text to pages that have none, finds the table with the given
 * algorithm, and records its timings. The interpreter turns the extracted table into rows through
 * the rows generator. The service runs the extractor, then the interpreter.
 */
package com.talsatra.documentunderstanding.tabula;

import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsCollector;
import com.talsatra.documentunderstanding.prediction.metrics.DocExtractPredictionMetricsSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import technology.tabula.extractors.BasicExtractionAlgorithm;

@Configuration
@Import({
  DocumentUnderstandingCommonSpringConfig.class,
  DocExtractPredictionMetricsSpringConfig.class
})
public class DocumentExtractionTabulaSpringConfig {
  @Bean
  public TabulaExtractor tabulaExtractor(DocumentUnderstandingContentServiceAdapter contentServiceAdapter, DocExtractPredictionMetricsCollector docExtractPredictionMetricsCollector) {
    // Each call to TabulaExtractor.extractTable runs this BasicExtractionAlgorithm on the
    // annotated page area and throws unless exactly one table is found.
    return new TabulaExtractor(contentServiceAdapter, new BasicExtractionAlgorithm(), docExtractPredictionMetricsCollector);
  }

  @Bean
  public InterpretedRowsGenerator interpretedRowsGenerator() {
    return new InterpretedRowsGenerator();
  }

  @Bean
  public TabulaTableInterpreter tabulaTableInterpreter(InterpretedRowsGenerator interpretedRowsGenerator) {
    // The interpreter receives the rows generator bean declared above, not a new instance.
    return new TabulaTableInterpreter(interpretedRowsGenerator);
  }

  @Bean
  public DocumentExtractionTabulaService documentExtractionTabulaService(TabulaExtractor tabulaExtractor,
                                                                         TabulaTableInterpreter tabulaTableInterpreter) {
    // The service needs both beans because its extractTable passes the extractor's table, with the
    // page height and width, to the interpreter.
    return new DocumentExtractionTabulaService(tabulaExtractor, tabulaTableInterpreter);
  }
}
