/*
 * Builds legacy extraction data from an execution result. It first builds a summary of the skill
 * id, the extraction id and whether the document is structured, then attaches the parsed
 * document-structure tree. DesignObject, ExtractionId and DocumentStructure are required, and a
 * missing or mistyped one throws AiSkillDocExtractionException. IsStructuredDoc is optional.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import static com.talsatra.documentunderstanding.client.aiskill.DocExtractionDataSupplierFactory.FIELD_DESIGN_OBJECT;
import static com.talsatra.documentunderstanding.client.aiskill.DocExtractionDataSupplierFactory.FIELD_DOCUMENT_STRUCTURE;
import static com.talsatra.documentunderstanding.client.aiskill.DocExtractionDataSupplierFactory.FIELD_EXTRACTION_ID;

import com.talsatra.documentunderstanding.cee.models.LegacyExtractionData;
import com.appiancorp.core.Constants;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;

import java.util.Optional;

public class LegacyExtractionDataSupplier implements DocExtractionDataSupplier {

  private static final String FIELD_IS_STRUCTURED_DOC = "IsStructuredDoc";

  private final AiSkillDocumentStructureMapper aiSkillDocumentStructureMapper;
  private final ReturnVariablesExtractor returnVariablesExtractor;

  public LegacyExtractionDataSupplier(AiSkillDocumentStructureMapper aiSkillDocumentStructureMapper) {
    this.aiSkillDocumentStructureMapper = aiSkillDocumentStructureMapper;
    this.returnVariablesExtractor = new ReturnVariablesExtractor();
  }

  @Override
  public LegacyExtractionData getExtractionData(RemoteGetAsyncExecutionResultsResponse resultsResponse)
      throws AiSkillDocExtractionException {

    // The summary is built first, so a missing DesignObject or ExtractionId throws before the
    // structure is read.
    LegacyExtractionData aiSkillExecution = new LegacyExtractionData(getLegacyExtractionDataSummary(resultsResponse));

    // Required even though the mapper accepts blank text: an absent variable throws here, while an
    // empty string gives an unnamed root.
    String jsonStructure = returnVariablesExtractor.extract(resultsResponse, FIELD_DOCUMENT_STRUCTURE, String.class);
    aiSkillExecution.setRootAiSkillField(aiSkillDocumentStructureMapper.map(jsonStructure));
    return aiSkillExecution;
  }

  /**
   * Public so the summary can be read without parsing the document structure.
   */
  public LegacyDocExtractionDataSummary getLegacyExtractionDataSummary(RemoteGetAsyncExecutionResultsResponse resultsResponse)
      throws AiSkillDocExtractionException {

    LegacyDocExtractionDataSummary legacyDocExtractionDataSummary = new LegacyDocExtractionDataSummary();
    legacyDocExtractionDataSummary.setAiSkillId(returnVariablesExtractor.extract(resultsResponse, FIELD_DESIGN_OBJECT, String.class));
    legacyDocExtractionDataSummary.setExtractionId(returnVariablesExtractor.extract(resultsResponse, FIELD_EXTRACTION_ID, Long.class));

    // Absent or non-Long values fall back to BOOLEAN_FALSE widened to Long, because the extractor
    // applies the default when the type filter drops a value.
    Long isStructuredDoc = returnVariablesExtractor
        .extract(resultsResponse, FIELD_IS_STRUCTURED_DOC, Long.class, Optional.of(Long.valueOf(Constants.BOOLEAN_FALSE.intValue())));
    // Only a Long equal to BOOLEAN_TRUE counts as structured; any other number, such as 2, gives
    // false.
    legacyDocExtractionDataSummary.setStructuredDoc(Long.valueOf(Constants.BOOLEAN_TRUE.intValue()).equals(isStructuredDoc));
    return legacyDocExtractionDataSummary;
  }

}
