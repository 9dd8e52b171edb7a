// Stand-in for the host's client of its remote smart-service (AI-skill) API. The remote service can't be
// had, so this one runs in process: executeAsync keeps each execution's inputs under a new execution id and
// getAsyncExecutionResults answers from those inputs with the return variables of a document-extraction
// skill. Inputs read: AiSkill (skill id -> DesignObject), ExtractionId (handed back as given), DocumentStructure
// (the skill's structure JSON), IsStructuredDoc (boolean), ConfidenceThreshold (a percentage; given only for
// custom entity extraction) and PagewiseEntities (JSON of the entities found per page, standing for the
// extraction model's findings). A custom entity extraction is DONE once its entities are chosen; a legacy
// one has no remote work of its own and stays PENDING (the module's poller says when it is done).
package com.appiancorp.rss.client.api;

import com.appiancorp.rss.client.invoker.ApiException;
import com.appiancorp.rss.client.model.RemoteActivityClassParameter;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncRequestParameters;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncResponse;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse.StatusEnum;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.util.TypedValues;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultApi {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final Map<String, Map<String, TypedValue>> executions = new ConcurrentHashMap<>();

  public RemoteExecuteAsyncResponse executeAsync(RemoteExecuteAsyncRequestParameters params) throws ApiException {
    if (params == null || params.getInputs() == null) {
      throw new ApiException(400, "No inputs given");
    }
    Map<String, TypedValue> inputs = new LinkedHashMap<>();
    for (RemoteActivityClassParameter input : params.getInputs()) {
      if (input != null && input.getName() != null) {
        inputs.put(input.getName(), input.getValue());
      }
    }
    String executionId = UUID.randomUUID().toString();
    executions.put(executionId, inputs);
    return new RemoteExecuteAsyncResponse().executionId(executionId);
  }

  public RemoteGetAsyncExecutionResultsResponse getAsyncExecutionResults(String executionId) throws ApiException {
    Map<String, TypedValue> inputs = executionId == null ? null : executions.get(executionId);
    if (inputs == null) {
      throw new ApiException(404, "Unknown execution " + executionId);
    }
    try {
      return new RemoteGetAsyncExecutionResultsResponse()
          .status(inputs.containsKey("ConfidenceThreshold") ? StatusEnum.DONE : StatusEnum.PENDING).results(run(inputs));
    } catch (IOException | RuntimeException e) {
      return new RemoteGetAsyncExecutionResultsResponse().status(StatusEnum.FAILED)
          .errorMessage("AI skill execution " + executionId + " failed: " + e.getMessage());
    }
  }

  private static List<RemoteSafeActivityReturnVariable> run(Map<String, TypedValue> inputs) throws IOException {
    List<RemoteSafeActivityReturnVariable> results = new ArrayList<>();
    if (inputs.get("ExtractionId") != null) {
      add(results, "ExtractionId", inputs.get("ExtractionId"));
    }
    Object aiSkill = plain(inputs.get("AiSkill"));
    if (aiSkill != null) {
      add(results, "DesignObject", TypedValues.tvString(aiSkill.toString()));
    }
    add(results, "IsStructuredDoc", new TypedValue(TalsatraTypeLong.BOOLEAN,
        isTrue(plain(inputs.get("IsStructuredDoc"))) ? 1L : 0L));
    boolean customEntityExtraction = inputs.containsKey("ConfidenceThreshold");
    add(results, "IsCustomEntityExtraction", TypedValues.tvBoolean(customEntityExtraction));

    // Custom entity extraction: per entity, the value found with the highest confidence at or above the threshold
    Map<String, JsonNode> best = new LinkedHashMap<>();
    if (customEntityExtraction) {
      Object threshold = plain(inputs.get("ConfidenceThreshold"));
      double minConfidence = threshold == null ? 0 : Double.parseDouble(threshold.toString()) / 100;
      Object pagewise = plain(inputs.get("PagewiseEntities"));
      JsonNode pages = JSON.readTree(pagewise == null ? "[]" : pagewise.toString());
      if (!pages.isArray()) {
        throw new IOException("PagewiseEntities is not a JSON array");
      }
      for (JsonNode page : pages) {
        for (JsonNode entity : page.path("rawExtractedEntities")) {
          String name = entity.path("entityName").asText(null);
          JsonNode metadata = entity.path("metadata");
          double confidence = metadata.path("confidence").asDouble(0);
          JsonNode previous = best.get(name);
          if (name != null && metadata.path("value").isTextual() && confidence >= minConfidence
              && (previous == null || confidence > previous.path("confidence").asDouble(0))) {
            best.put(name, metadata);
          }
        }
      }
      Map<TypedValue, TypedValue> extractedData = new LinkedHashMap<>();
      Map<TypedValue, TypedValue> confidenceScores = new LinkedHashMap<>();
      best.forEach((name, metadata) -> {
        extractedData.put(TypedValues.tvString(name), TypedValues.tvString(metadata.path("value").asText()));
        confidenceScores.put(TypedValues.tvString(name),
            new TypedValue(TalsatraTypeLong.DOUBLE, metadata.path("confidence").asDouble(0)));
      });
      add(results, "ExtractedData", new TypedValue(TalsatraTypeLong.MAP, extractedData));
      add(results, "ConfidenceScores", new TypedValue(TalsatraTypeLong.MAP, confidenceScores));
      add(results, "PagewiseEntities", TypedValues.tvString(JSON.writeValueAsString(pages)));
    }

    // The skill's structure as given, else one text field per entity found
    Object structure = plain(inputs.get("DocumentStructure"));
    if (structure == null || structure.toString().isBlank()) {
      ObjectNode root = JSON.createObjectNode().put("name", aiSkill == null ? null : aiSkill.toString());
      ArrayNode fields = root.putArray("fields");
      best.keySet().forEach(name -> fields.addObject().put("name", name).put("type", "text"));
      structure = JSON.writeValueAsString(root);
    }
    add(results, "DocumentStructure", TypedValues.tvString(structure.toString()));
    return results;
  }

  private static void add(List<RemoteSafeActivityReturnVariable> results, String name, TypedValue value) {
    results.add(new RemoteSafeActivityReturnVariable().name(name).value(value));
  }

  // The stored value of an input, variants unwrapped
  private static Object plain(TypedValue typedValue) {
    Object value = typedValue;
    while (value instanceof TypedValue) {
      value = ((TypedValue) value).getValue();
    }
    return value;
  }

  private static boolean isTrue(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    return value != null && Boolean.parseBoolean(value.toString().trim());
  }
}
