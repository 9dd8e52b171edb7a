/*
 * Wires the job metrics logger into Spring. The single bean exposes a PdfTypeProductMetricsLogger
 * under the JobMetricsLogger interface. It passes on an admin security escalator, the content
 * service adapter, the product metrics collector and the PDF inspector, all resolved from the
 * imported configurations.
 */
package com.talsatra.documentunderstanding.metrics;

import com.talsatra.documentunderstanding.common.DocExtractProductMetricsCollector;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingCommonSpringConfig;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.pdf.PdfInspector;
import com.talsatra.documentunderstanding.pdf.PdfMetadataSpringConfig;
import com.appiancorp.security.auth.SecurityContextHelperSpringConfig;
import com.appiancorp.security.auth.SecurityEscalator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  SecurityContextHelperSpringConfig.class, PdfMetadataSpringConfig.class,
  DocumentUnderstandingCommonSpringConfig.class
})
public class DocExtractJobMetricsSpringConfig {

  // The Qualifier picks the SecurityEscalator bean registered as ADMIN_SECURITY_ESCALATOR, which
  // the logger uses for its document lookups.
  @Bean
  public JobMetricsLogger logDocumentMetrics(@Qualifier("ADMIN_SECURITY_ESCALATOR") final SecurityEscalator securityEscalator,
                                             final DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
                                             final DocExtractProductMetricsCollector docExtractProductMetricsCollector,
                                             final PdfInspector pdfInspector) {
    return new PdfTypeProductMetricsLogger(securityEscalator, contentServiceAdapter, docExtractProductMetricsCollector, pdfInspector);
  }
}
