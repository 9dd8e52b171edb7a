/*
 * Returns the field-mapping results of a document extraction job for a given type number, as a map
 * value. eval validates and casts its positional arguments and decides whether structured-document
 * information is wanted. It then hands the lookup to DocumentUnderstandingService along with the
 * locale of the calling context. The service's Java map is wrapped and cast to the expression MAP
 * type; any exception is logged and rethrown unchanged.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.exception.InvalidReconcileArgumentsException;
import com.appiancorp.core.Constants;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.fn.ResourceBoundCategory;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcrJobContext extends Function {
  private static final Logger LOG = LoggerFactory.getLogger(OcrJobContext.class);
  /**
   * DO NOT CHANGE, this is the public API unique alias of this function
   */
  public static final String FN_NAME = "ocrJobContext";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Passed as the threshold on every lookup that eval makes.
   */
  public static final double DEFAULT_CONFIDENCE_THRESHOLD = 0.0;

  /*Do not obfuscate */
  public static final String TYPE_NUMBER_NAME = "typeNumber";
  public static final String CONFIDENCE_THRESHOLD_NAME = "confidenceThreshold";
  public static final String IS_STRUCTURED_DOC_NAME = "isStructuredDoc";
  /**
   * Keyword order follows the argument positions eval reads: extraction ID at index 0, type number
   * at 1 and the structured flag at 3.
   */
  private static final String[] KEYWORDS = {"DocExtractionId", TYPE_NUMBER_NAME, CONFIDENCE_THRESHOLD_NAME, IS_STRUCTURED_DOC_NAME };
  private transient DocumentUnderstandingService documentUnderstandingService;

  public OcrJobContext(DocumentUnderstandingService documentUnderstandingService) {
    this.documentUnderstandingService = documentUnderstandingService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Accepts two to four arguments, so the structured-document flag at index 3 may be absent.
    check(value, 2, 4);
    Integer docExtractionId;
    Integer typeNumber;
    boolean useStructuredInfo;

    // The type number is checked first, so a call with both leading arguments null reports the
    // type number error.
    if (value[1].isNull()) {
      throw InvalidReconcileArgumentsException.buildInvalidTypeNumberException();
    }
    if (value[0].isNull()) {
      throw InvalidReconcileArgumentsException.buildInvalidDocExtractionIdException();
    }
    // A missing or null flag means false; otherwise only a value that equals
    // Constants.BOOLEAN_TRUE after the boolean cast turns it on.
    if (value.length < 4 || value[3].isNull()) {
      useStructuredInfo = false;
    } else {
      useStructuredInfo = (Type.BOOLEAN.castStorage(value[3], context).equals(Constants.BOOLEAN_TRUE));
    }

    docExtractionId = Type.INTEGER.castStorage(value[0], context);
    typeNumber = Type.INTEGER.castStorage(value[1], context);
    // Widened to long because getMappingResults takes the type number as a long.
    long typeNumberLong = typeNumber.longValue();
    try {
      Map<String, Object> resultContext = documentUnderstandingService.getMappingResults(docExtractionId,
                                                                                         typeNumberLong,
                                                                                         DEFAULT_CONFIDENCE_THRESHOLD,
                                                                                         useStructuredInfo,
                                                                                         context.getLocale());

      // Value.valueOf wraps the Java map, and the cast to Type.MAP fixes the returned value's type
      // as a map.
      return Type.MAP.cast(Value.valueOf(context, resultContext), context);
    } catch (Exception e) {
      // Logged here for diagnosis, then rethrown so the expression evaluation still fails.
      LOG.error("An error occurred while retrieving the Document Extraction job context", e);
      throw e;
    }
  }

  /**
   * Marks the function as I/O-bound, since each call goes out to the document understanding
   * service.
   */
  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.IO;
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

}
