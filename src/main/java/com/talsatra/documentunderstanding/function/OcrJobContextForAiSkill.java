/*
 * Looks up the mapping results of a document extraction run identified by a string execution ID
 * and returns them as a map value. eval takes one or two arguments and works out the
 * structured-document flag. It then calls DocumentUnderstandingService with a fixed threshold and
 * the context locale. Failures are logged and rethrown.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.exception.InvalidReconcileArgumentsException;
import com.appiancorp.core.Constants;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcrJobContextForAiSkill extends Function {

  private static final long serialVersionUID = 1L;

  /**
   * DO NOT CHANGE, this is the public API unique alias of this function
   */
  private static final String FN_NAME = "ocrJobContextForAiSkill";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Logger LOG = LoggerFactory.getLogger(OcrJobContextForAiSkill.class);

  /**
   * Sent as the confidence threshold on every lookup.
   */
  private static final double DEFAULT_CONFIDENCE_THRESHOLD = 0.0;
  /*Do not obfuscate */
  private static final String EXECUTION_ID_NAME = "executionId";
  private static final String IS_STRUCTURED_DOC_NAME = "isStructuredDoc";
  /**
   * Positional keywords: execution ID at index 0 and structured flag at index 1; the constructor
   * registers them.
   */
  private static final String[] KEYWORDS = {EXECUTION_ID_NAME, IS_STRUCTURED_DOC_NAME};

  private final transient DocumentUnderstandingService documentUnderstandingService;

  public OcrJobContextForAiSkill(DocumentUnderstandingService documentUnderstandingService) {
    setKeywords(KEYWORDS);
    this.documentUnderstandingService = documentUnderstandingService;
  }

  @Override
  public Value<ImmutableDictionary> eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 1, 2);
    String executionId;
    boolean useStructuredInfo;

    // A null execution ID is rejected with the same exception that is used for a missing
    // extraction ID.
    if (value[0].isNull()) {
      throw InvalidReconcileArgumentsException.buildInvalidDocExtractionIdException();
    }
    // With only one argument or a null flag, structured information is not requested; passing true
    // at index 1 requests it.
    if (value.length < 2 || value[1].isNull()) {
      useStructuredInfo = false;
    } else {
      useStructuredInfo = (Type.BOOLEAN.castStorage(value[1], context).equals(Constants.BOOLEAN_TRUE));
    }
    // Unlike the type-number variant there is no integer cast; the ID is kept as a string.
    executionId = Type.STRING.castStorage(value[0], context);
    try {
      Map<String, Object> resultContext = documentUnderstandingService.getMappingResults(executionId,
              DEFAULT_CONFIDENCE_THRESHOLD,
              useStructuredInfo,
              context.getLocale());

      // Wrapped from the Java map and cast to the expression MAP type.
      return Type.MAP.cast(Value.valueOf(context, resultContext), context);
    } catch (Exception e) {
      // Logged, then rethrown so the caller still sees the failure.
      LOG.error("An error occurred while retrieving the Document Extraction job context", e);
      throw e;
    }
  }
}
