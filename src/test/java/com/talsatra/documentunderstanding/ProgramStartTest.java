package com.talsatra.documentunderstanding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.portable.Type;
import com.talsatra.examplehost.ExampleHost;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;

class ProgramStartTest {

  @Test
  void theContextStartsAndPublishesGetCompressedText() throws Exception {
    try (ExampleHost host = new ExampleHost(Paths.get("src/test/resources/test-settings.properties"))) {
      String text = "hello, document extraction";
      String compressed = (String) host.evaluate("getCompressedText", Type.STRING.valueOf(text)).getValue();
      byte[] gzip = Base64.getDecoder().decode(compressed);
      try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
        assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      ScriptException error = assertThrows(ScriptException.class,
          () -> host.evaluate("getCompressedText", Type.STRING.valueOf("")));
      assertEquals("Missing input string", error.getMessage());
    }
  }
}
