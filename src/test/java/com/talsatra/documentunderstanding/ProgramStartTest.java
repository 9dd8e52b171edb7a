/*
 * Starts the program through the shared host and checks its getCompressedText function: the
 * returned text, decoded from Base64 and gunzipped, reads back as the input in UTF-8, and an empty
 * input fails with a script error.
 */
package com.talsatra.documentunderstanding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.portable.Type;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;

class ProgramStartTest {

  @Test
  void theContextStartsAndPublishesGetCompressedText() throws Exception {
    String text = "hello, document extraction";
    String compressed = (String) TestProgram.eval("getCompressedText", Type.STRING.valueOf(text)).getValue();
    // The two layers are undone in reverse order, Base64 first and then GZIP; output that is not
    // gzip makes the stream throw instead of failing the assertion.
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressed)))) {
      assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    ScriptException error = assertThrows(ScriptException.class,
        () -> TestProgram.eval("getCompressedText", Type.STRING.valueOf("")));
    assertEquals("Missing input string", error.getMessage());
  }
}
