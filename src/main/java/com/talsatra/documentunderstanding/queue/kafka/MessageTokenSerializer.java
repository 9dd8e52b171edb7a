/*
 * Converts message tokens to and from JSON with one Gson instance, decoding incoming bytes as
 * UTF-8 before mapping them onto the requested token class.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class MessageTokenSerializer {
  private final Gson gson;

  public MessageTokenSerializer() {
    this.gson = new Gson();
  }

  public String toJson(final DocExtractMessageToken obj) {
    return gson.toJson(obj);
  }

  public <T extends DocExtractMessageToken> T fromJson(final byte[] value, final Class<T> clazz) {
    return gson.fromJson(new String(value, StandardCharsets.UTF_8), clazz);
  }
}
