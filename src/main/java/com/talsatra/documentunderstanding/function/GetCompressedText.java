/*
 * Expression function that gzip-compresses a non-empty string's UTF-8 bytes and returns the
 * compressed bytes encoded as standard Base64 text. Null input, empty input and input that cannot
 * be cast to text all raise a ScriptException before any compression starts.
 */
package com.talsatra.documentunderstanding.function;

import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class GetCompressedText extends Function {

  public static final String FN_NAME = "getCompressedText";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String INPUT_TEXT = "inputText";
  private static final String[] KEYWORDS = {INPUT_TEXT};

  @Override
  public Value eval(EvalPath evalPath,
      Value[] args,
      TalsatraScriptContext scriptContext) throws ScriptException {
    check(args, 1, 1);

    // Nulls are rejected before the cast; the check after the cast also catches an empty string or
    // a failed cast.
    if (args[0].isNull()) {
      throw new ScriptException("Missing input string");
    }
    String inputString = Type.STRING.castStorage(args[0], scriptContext);
    if (inputString == null || inputString.length() == 0) {
      throw new ScriptException("Missing input string");
    }

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Try-with-resources closes the gzip stream, which writes the gzip trailer, before toByteArray
    // is read below; reading inside the block would return incomplete output.
    try (GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);) {
      gzip.write(inputString.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      // Any failure while compressing is wrapped so the caller sees a ScriptException rather than
      // an I/O exception.
      throw new ScriptException("Fail to compress", e);
    }
    // Base64 turns the binary gzip output into text that a string Value can hold.
    return Type.STRING.valueOf(Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray()));
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }
}
