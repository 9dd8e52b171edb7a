/*
 * Expression function that tests a document extraction connection. It passes its first argument, a
 * dictionary of credentials, straight to DocumentExtractionConnectionTester and returns that
 * result unchanged.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.configuration.testconnection.DocumentExtractionConnectionTester;
import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Value;

public class DocExtractionTestConnection extends Function {
  private static final long serialVersionUID = 1L;

  public static final Id FN_ID =
      new Id(Domain.SYS, "docExtractionTestConnection");

  private static final String[] KEYWORDS = new String[]{"credentials"};

  private final DocumentExtractionConnectionTester documentExtractionConnectionTester;

  public DocExtractionTestConnection(DocumentExtractionConnectionTester documentExtractionConnectionTester) {
    this.documentExtractionConnectionTester = documentExtractionConnectionTester;

    // Keywords are registered through setKeywords in the constructor rather than through a
    // getKeywords override.
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // The argument count is checked first; no cast runs, so the value is forwarded as given.
    check(value, 1, 1);
    Value<Dictionary> credentialsValue = value[0];

    return documentExtractionConnectionTester.testConnection(credentialsValue);
  }
}
