/*
 * Chooses which supplier converts a given execution result: the custom-entity supplier when
 * DocumentExtractionPollerFactory.isCee accepts the response, and the legacy supplier otherwise.
 * It also holds the return-variable names that the legacy supplier imports statically.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.talsatra.documentunderstanding.interceptor.polling.DocumentExtractionPollerFactory;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;

public class DocExtractionDataSupplierFactory {

  /**
   * Package-private so LegacyExtractionDataSupplier can share these names;
   * CustomEntityExtractionDataSupplier declares its own copies with the same values.
   */
  static final String FIELD_DESIGN_OBJECT = "DesignObject";
  static final String FIELD_EXTRACTION_ID = "ExtractionId";
  static final String FIELD_DOCUMENT_STRUCTURE = "DocumentStructure";

  private final LegacyExtractionDataSupplier legacyExtractionDataSupplier;
  private final CustomEntityExtractionDataSupplier customEntityDocExtractionSupplier;

  public DocExtractionDataSupplierFactory(CustomEntityExtractionDataSupplier customEntityDocExtractionSupplier,
      LegacyExtractionDataSupplier legacyExtractionDataSupplier) {
    this.customEntityDocExtractionSupplier = customEntityDocExtractionSupplier;
    this.legacyExtractionDataSupplier = legacyExtractionDataSupplier;
  }

  public DocExtractionDataSupplier get(RemoteGetAsyncExecutionResultsResponse resultsResponse) {
    // The choice is made again for each response, and both suppliers are shared instances with no
    // per-call state.
    if (DocumentExtractionPollerFactory.isCee(resultsResponse)) {
      return customEntityDocExtractionSupplier;
    }
    return legacyExtractionDataSupplier;
  }
}
