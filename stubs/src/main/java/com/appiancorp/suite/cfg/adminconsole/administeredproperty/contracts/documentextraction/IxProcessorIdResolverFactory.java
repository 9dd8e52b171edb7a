// Stand-in for the host platform's contract for making a Google processor-id resolver from the
// admin-console OCR properties (the module implements it).
package com.appiancorp.suite.cfg.adminconsole.administeredproperty.contracts.documentextraction;

import com.appiancorp.suite.cfg.adminconsole.administeredproperty.DocumentExtractionOcrProperties;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;

public interface IxProcessorIdResolverFactory {
  ProcessorIdResolver create(DocumentExtractionOcrProperties ocrProperties);
}
