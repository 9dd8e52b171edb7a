/*
 * Expression function that encrypts a single string argument with
 * DocumentExtractionEncryptionService and returns the result as an expression value.
 */
package com.talsatra.documentunderstanding.function;

import com.appiancorp.core.API;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;

public class StringLiteralToDocumentExtractionEncryptedValueFunction extends Function {
  private final DocumentExtractionEncryptionService encryptionService;
  private static final long serialVersionUID = 1L;

  // DO NOT CHANGE FN_NAME OR FN_ID! The function name is all lowercase with no symbols.
  static final String FN_NAME = "stringliteraltodocumentextractionencryptedvalue";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public StringLiteralToDocumentExtractionEncryptedValueFunction(DocumentExtractionEncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  @Override
  public Value eval(final EvalPath evalPath,
                    final Value[] value,
                    final TalsatraScriptContext context) {
    // Takes exactly one argument; its stored value is cast straight to String, so it must hold
    // text.
    check(value, 1, 1);
    String stringValue = (String) value[0].getValue();
    // The service returns a typed value, which API.typedValueToValue converts so that eval can
    // return an expression value.
    return API.typedValueToValue(encryptionService.encrypt(stringValue));
  }
}
