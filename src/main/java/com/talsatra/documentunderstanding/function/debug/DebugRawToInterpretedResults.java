/*
 * Rebuilds an interpreted OCR result from raw vendor responses that are already stored as
 * documents, for debugging. debugEval loads each listed document through the content adapter and
 * drops any it cannot load. It then picks a response interpreter from the vendor string and runs
 * it over the documents that loaded. The interpreted result is serialized to JSON with Gson and
 * stored back into content as a new document, whose id is returned.
 */
package com.talsatra.documentunderstanding.function.debug;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.google.v1beta2.GoogleResponseToOcrResult;
import com.talsatra.documentunderstanding.client.google.v1beta3.Beta3ResultsValidator;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.AbstractDebugFunction;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class DebugRawToInterpretedResults extends AbstractDebugFunction {

  /**
   * The order matches the positions debugEval reads: index 0 is the list of raw result documents
   * and index 1 is the vendor string.
   */
  private static final String[] KEYWORDS = new String[]{"rawResultDocuments", "vendor"};
  private static final String FN_NAME = "debugRawToInterpretedResults";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private final Beta3ResultsValidator resultsValidator;
  private final DocumentExtractionFeatureToggles featureToggles;

  public DebugRawToInterpretedResults(
      DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
      Beta3ResultsValidator resultsValidator,
      DocumentExtractionFeatureToggles featureToggles) {
    this.contentServiceAdapter = contentServiceAdapter;
    this.resultsValidator = resultsValidator;
    this.featureToggles = featureToggles;
  }

  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Id getFnId() {
    return FN_ID;
  }

  public Value debugEval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Exactly two arguments are expected, matching the value[0] and value[1] reads below.
    nullCheck(value, 2, 2);
    Integer[] rawDocumentIds = Type.LIST_OF_DOCUMENT.castStorage(value[0], context);
    String vendor = Type.STRING.castStorage(value[1], context);

    // Documents that cannot be retrieved are skipped
    List<Document> rawResultDocuments = Arrays.asList(rawDocumentIds)
            .stream()
            .map(id -> {
              try {
                // Ids arrive as Integer storage from the list-of-document cast and are widened to
                // long for the adapter.
                return contentServiceAdapter.getDocument(id.longValue());
              } catch (InvalidDocumentAttributesException | InvalidTalsatraDocumentException |
                       PermissionsException e) {
                // Only these three checked failures become null, which the nonNull filter then
                // removes; anything else thrown by the adapter still propagates.
                return null;
              }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

    // The call fails only when no document at all could be loaded. For example, ids [10, 11] with
    // 11 unreadable continue with document 10 alone.
    if (rawResultDocuments.size() == 0) {
      throw new ScriptException("No documents successfully retrieved");
    }

    final DocumentUnderstandingResponseToOcrResult responseToOcrResult;
    // Vendor matching ignores case, so "Google" and "GOOGLE_V1BETA3" both select an interpreter.
    // Any other string, including an empty one, throws before any interpretation is done.
    switch (vendor.toLowerCase()) {
      case "google":
        responseToOcrResult = new GoogleResponseToOcrResult(contentServiceAdapter);
        break;
      case "google_v1beta3":
        // The v1beta3 interpreter is the only one built with the results validator, which is why
        // the validator is injected into this function.
        responseToOcrResult = new com.talsatra.documentunderstanding.client.google.v1beta3.GoogleResponseToOcrResult(contentServiceAdapter, resultsValidator);
        break;
      default:
        throw new ScriptException(String.format("Unsupported vendor: %s", vendor));
    }

    OcrResult result;
    try {
      // Checked interpretation and I/O failures are rethrown as ScriptException with the original
      // cause attached.
      result = responseToOcrResult.interpretDocuments(rawResultDocuments);
    } catch (DocExtractionException | IOException e) {
      throw new ScriptException("Unable to interpret document", e);
    }

    String json = new Gson().toJson(result);

    Document interpretedDocument;
    try {
      // Every call stores its output under the same name, "interpreted-debug".
      interpretedDocument = contentServiceAdapter.storeJsonAsDocument("interpreted-debug", json);
    } catch (InvalidContentException | StorageLimitException | PrivilegeException |
             InsufficientNameUniquenessException | DuplicateUuidException e) {
      throw new ScriptException("Unable to write interpreted document to content", e);
    }

    // The id is narrowed to int because DOCUMENT values use Integer storage, the same form in
    // which the input ids were read.
    return Type.DOCUMENT.valueOf(interpretedDocument.getId().intValue());
  }

  /**
   * Availability depends on the debug-function toggle, which is separate from the feature toggle
   * that DebugSpringConfig checks when it registers functions.
   */
  protected boolean getFeatureToggleValue() {
    return featureToggles.isDebugFunctionEnabled();
  }
}
