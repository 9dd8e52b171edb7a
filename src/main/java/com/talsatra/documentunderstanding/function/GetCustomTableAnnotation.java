/*
 * Expression function that turns custom table data JSON into a reconcile table annotation value.
 * The single argument is cast to text and passed to
 * DocumentUnderstandingService.getCustomTableAnnotation. The returned ReconcileTableAnnotation is
 * converted first to a typed value and then to an expression Value.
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

public class GetCustomTableAnnotation extends Function {


  public static final String FN_NAME = "getCustomTableAnnotation";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final String CUSTOM_TABLE_DATA = "customTableData";
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = {CUSTOM_TABLE_DATA};
  /**
   * Marked transient, so it is left out when the function object is serialized; it is assigned
   * only in the constructor.
   */
  private transient DocumentUnderstandingService documentUnderstandingService;

  public GetCustomTableAnnotation(DocumentUnderstandingService documentUnderstandingService) {
    this.documentUnderstandingService = documentUnderstandingService;
  }

  @Override
  public Value eval(EvalPath evalPath,
      Value[] args,
      TalsatraScriptContext scriptContext) throws ScriptException {
    check(args, 1, 1);

    // Nulls are rejected up front, so the service never receives a null that came from a null
    // argument.
    if (args[0].isNull()) {
      throw new ScriptException("Missing custom table data JSON");
    }
    final String customTableDataJson = Type.STRING.castStorage(args[0], scriptContext);
    final ReconcileTableAnnotation annotation = this.documentUnderstandingService
        .getCustomTableAnnotation(customTableDataJson);
    // Two steps are needed: the annotation produces a typed value, and API.typedValueToValue
    // converts that into the Value the expression engine returns.
    return API.typedValueToValue(annotation.toTypedValue());
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

}
