/*
 * Builds custom-entity extraction data from the named return variables of an execution result. It
 * reads ExtractionId as a Long and DesignObject as a String, parses PagewiseEntities as a JSON
 * array with Jackson, and flattens the ExtractedData typed-value map into plain strings. It also
 * maps DocumentStructure into a field tree. Any required variable that is missing or has the wrong
 * type throws AiSkillDocExtractionException, and no partial result is built.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.talsatra.documentunderstanding.cee.models.EntitiesWithPage;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.suiteapi.type.TypedValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class CustomEntityExtractionDataSupplier implements DocExtractionDataSupplier {

  private static final String FIELD_DESIGN_OBJECT = "DesignObject";
  private static final String FIELD_EXTRACTION_ID = "ExtractionId";
  private static final String FIELD_DOCUMENT_STRUCTURE = "DocumentStructure";
  /**
   * Unlike the other names, ExtractedData is optional and defaults to an empty map.
   */
  private static final String CEE_FIELD_EXTRACTED_DATA = "ExtractedData";
  private static final String CEE_PAGEWISE_ENTITIES = "PagewiseEntities";

  private final AiSkillDocumentStructureMapper aiSkillDocumentStructureMapper;
  private final ObjectMapper objectMapper;
  private final ReturnVariablesExtractor returnVariablesExtractor;

  public CustomEntityExtractionDataSupplier(AiSkillDocumentStructureMapper aiSkillDocumentStructureMapper) {
    this.aiSkillDocumentStructureMapper = aiSkillDocumentStructureMapper;
    this.objectMapper = new ObjectMapper();
    this.returnVariablesExtractor = new ReturnVariablesExtractor();
  }

  @Override
  public CustomEntityExtractionData getExtractionData(RemoteGetAsyncExecutionResultsResponse resultsResponse)
      throws AiSkillDocExtractionException {
    // Page-wise entities and custom entities are read before the builder runs, so a failure in
    // either one stops the build before any other field is read.
    List<EntitiesWithPage> pagewiseEntities = getEntitiesWithPages(resultsResponse);
    Map<String, String> customEntities = getCustomEntities(resultsResponse);
    return CustomEntityExtractionData.builder()
        .docExtractionId(returnVariablesExtractor.extract(resultsResponse, FIELD_EXTRACTION_ID, Long.class))
        .aiSkillId(returnVariablesExtractor.extract(resultsResponse, FIELD_DESIGN_OBJECT, String.class))
        .customEntities(customEntities)
        .pagewiseEntities(pagewiseEntities)
        .rootAiSkillField(aiSkillDocumentStructureMapper.map(returnVariablesExtractor.extract(resultsResponse, FIELD_DOCUMENT_STRUCTURE, String.class)))
        .build();
  }

  private Map<String, String> getCustomEntities(RemoteGetAsyncExecutionResultsResponse resultsResponse)
      throws AiSkillDocExtractionException {
    // Map.class lets any Map value through the type filter, and a missing variable yields an empty
    // map, giving an empty custom-entity result.
    Map<TypedValue, TypedValue> extractedDataTvMap = returnVariablesExtractor
        .extract(resultsResponse, CEE_FIELD_EXTRACTED_DATA, Map.class, Optional.of(new HashMap<>()));
    return extractedDataTvMap.entrySet().stream()
        .collect(Collectors.toMap(entry -> (String) entry.getKey().getValue(), entry -> (String) entry.getValue().getValue()));
  }

  private List<EntitiesWithPage> getEntitiesWithPages(RemoteGetAsyncExecutionResultsResponse resultsResponse)
      throws AiSkillDocExtractionException {
    // Required: a missing value or a non-String value throws "Unable to retrieve field
    // PagewiseEntities".
    String pagewiseEntitiesString = returnVariablesExtractor.extract(resultsResponse, CEE_PAGEWISE_ENTITIES, String.class);
    try {
      // Expects a JSON array; Arrays.asList gives a fixed-size list backed by the parsed array.
      return Arrays.asList(objectMapper.readValue(pagewiseEntitiesString, EntitiesWithPage[].class));
    } catch (JsonProcessingException e) {
      // Jackson's mapping errors are JsonProcessingException subclasses, so malformed JSON and
      // type mismatches both end up here.
      throw new AiSkillDocExtractionException(String.format("%s not deserializable", CEE_PAGEWISE_ENTITIES), e);
    }
  }

}
