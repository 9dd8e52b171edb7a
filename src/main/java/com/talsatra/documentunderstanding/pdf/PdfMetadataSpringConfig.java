/*
 * Registers two Spring beans: a supplier that builds a PdfTextDetector on demand, and a
 * PdfInspector wired with that supplier.
 */
package com.talsatra.documentunderstanding.pdf;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PdfMetadataSpringConfig {
    private static final Logger LOG = LoggerFactory.getLogger(PdfMetadataSpringConfig.class);

    @Bean
    public PdfTextDetectorSupplier pdfTextDetectorSupplier() {
        // Each get() constructs a new detector, so no page-detection flag is shared between
        // callers; if construction throws IOException the error is logged and null is returned,
        // which PdfInspector treats as "no text on this page".
        return () -> {
            try {
                return new PdfTextDetector();
            } catch (IOException e) {
                LOG.error("Unable to instantiate the {} class", PdfTextDetector.class.getCanonicalName(), e);
                return null;
            }
        };
    }

    @Bean
    public PdfInspector pdfInspector(PdfTextDetectorSupplier pdfTextDetectorSupplier) {
        return new PdfInspector(pdfTextDetectorSupplier);
    }
}
