/*
 * Expression function that fetches one table annotation from external results JSON, chosen by page
 * number and annotation number. All three arguments are checked for null and cast, the JSON to
 * text and the numbers to integers. They are then passed to
 * DocumentUnderstandingService.getTableAnnotation, and the ReconcileTableAnnotation it returns is
 * converted into an expression Value.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.appiancorp.core.API;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.ReconcileTableAnnotation;

public class GetTableAnnotation extends Function {


  public static final String FN_NAME = "getTableAnnotation";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final String PAGE_NUMBER = "pageNumber";
  public static final String ANNOTATION_NUMBER = "annotationNumber";
  public static final String EXTERNAL_RESULTS_JSON = "externalResultsJson";
  /**
   * Keyword order matches argument positions: results JSON, then page, then annotation number.
   */
  private static final String[] KEYWORDS = {EXTERNAL_RESULTS_JSON, PAGE_NUMBER, ANNOTATION_NUMBER};
  private transient DocumentUnderstandingService documentUnderstandingService;

  public GetTableAnnotation(DocumentUnderstandingService documentUnderstandingService) {
    this.documentUnderstandingService = documentUnderstandingService;
  }

  @Override
  public Value eval(EvalPath evalPath,
      Value[] args,
      TalsatraScriptContext scriptContext) throws ScriptException {
    // Two arguments pass the count check, but the annotation-number check below rejects them. In
    // practice all three are required, and a two-argument call only reaches a clearer error
    // message.
    check(args, 2, 3);

    if (args[0].isNull()) {
      throw new ScriptException("Missing external results JSON");
    }
    if (args[1].isNull()) {
      throw new ScriptException("Missing page number");
    }
    // The length test comes first, so args[2] is never read when only two arguments were passed.
    if (args.length < 3 || args[2].isNull()) {
      throw new ScriptException("Missing annotation number");
    }
    final String externalResultsJson = Type.STRING.castStorage(args[0], scriptContext);
    final Integer pageNumber = Type.INTEGER.castStorage(args[1], scriptContext);
    final Integer annotationNumber = Type.INTEGER.castStorage(args[2], scriptContext);
    final ReconcileTableAnnotation annotation = this.documentUnderstandingService
        .getTableAnnotation(externalResultsJson, pageNumber, annotationNumber);
    // As in the custom-table variant, the annotation becomes a typed value before being turned
    // into an expression Value.
    return API.typedValueToValue(annotation.toTypedValue());
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

}
