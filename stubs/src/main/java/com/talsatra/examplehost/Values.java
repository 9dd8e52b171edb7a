// The example host's conversions between JSON literals and expression values.
package com.talsatra.examplehost;

import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.fn.ref.Devariant;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.HostCdts;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

final class Values {
  private static final String TYPE_KEY = "@type";
  private static final String LIST_SUFFIX = "?list";

  private Values() {
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static Value fromJson(JsonElement json) {
    if (json == null || json.isJsonNull()) {
      return Value.getNull();
    } else if (json.isJsonPrimitive()) {
      JsonPrimitive primitive = json.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
        return Type.getBooleanValue(primitive.getAsBoolean());
      } else if (primitive.isNumber()) {
        BigDecimal number = primitive.getAsBigDecimal();
        return number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0 && !primitive.getAsString().contains(".")
            ? Type.INTEGER.valueOf(number.intValueExact()) : Type.DOUBLE.valueOf(number.doubleValue());
      }
      return Type.STRING.valueOf(primitive.getAsString());
    } else if (json.isJsonArray()) {
      List<Value> items = new ArrayList<>();
      json.getAsJsonArray().forEach(item -> items.add(fromJson(item)));
      return Value.valueOf(null, items);
    }
    JsonObject object = json.getAsJsonObject();
    if (object.has(TYPE_KEY) && object.get(TYPE_KEY).getAsString().endsWith(LIST_SUFFIX)) {
      String elementName = object.get(TYPE_KEY).getAsString();
      Type list = typeNamed(elementName.substring(0, elementName.length() - LIST_SUFFIX.length())).listOf();
      List<Value> items = new ArrayList<>();
      if (object.has("items")) {
        object.getAsJsonArray("items").forEach(item -> items.add(fromJson(item)));
      }
      return list.valueOf(list.convert(items, null));
    }
    Dictionary dictionary = new Dictionary();
    object.entrySet().stream().filter(e -> !TYPE_KEY.equals(e.getKey()))
        .forEach(e -> dictionary.put(e.getKey(), fromJson(e.getValue())));
    if (!object.has(TYPE_KEY)) {
      return Type.MAP.valueOf(ImmutableDictionary.of(dictionary));
    }
    Type type = typeNamed(object.get(TYPE_KEY).getAsString());
    if (!type.isRecordType() && object.has("value")) {
      return type.valueOf(type.convert(object.get("value").getAsString(), Type.STRING));
    }
    return type.valueOf(type.convert(dictionary, Type.DICTIONARY));
  }

  /** A record type by its qualified name, or a host record type by its local name. */
  @SuppressWarnings("rawtypes")
  private static Type typeNamed(String name) {
    QName qName = QName.valueOf(name);
    return Type.getType(qName.getNamespaceURI().isEmpty() ? new QName(HostCdts.NS, qName.getLocalPart()) : qName);
  }

  static JsonElement toJson(Value<?> value) {
    Value<?> v = Devariant.devariant(value);
    if (v == null || v.isNull()) {
      return JsonNull.INSTANCE;
    }
    return storageToJson(v.getType(), v.getValue());
  }

  private static JsonElement storageToJson(Type<?> type, Object storage) {
    if (storage == null) {
      return JsonNull.INSTANCE;
    } else if (storage instanceof Value) {
      return toJson((Value<?>) storage);
    } else if (Type.ENCRYPTED_TEXT.equals(type)) {
      JsonObject encrypted = new JsonObject();
      encrypted.addProperty(TYPE_KEY, type.getQName().toString());
      encrypted.addProperty("value", storage.toString());
      return encrypted;
    } else if (Type.BOOLEAN.equals(type)) {
      return new JsonPrimitive(((Integer) storage) != 0);
    } else if (storage instanceof Number) {
      return new JsonPrimitive((Number) storage);
    } else if (storage instanceof Map) {
      JsonObject object = new JsonObject();
      ((Map<?, ?>) storage).forEach((k, v) -> object.add(String.valueOf(k), toJson((Value<?>) v)));
      return object;
    } else if (storage instanceof Record) {
      Record record = (Record) storage;
      JsonObject object = new JsonObject();
      object.addProperty(TYPE_KEY, record.getType().getQName().toString());
      record.getType().getFieldNames().forEach(name -> object.add(name, toJson(record.getValue(name))));
      return object;
    } else if (storage.getClass().isArray()) {
      JsonArray array = new JsonArray();
      for (int i = 0; i < Array.getLength(storage); i++) {
        array.add(storageToJson(type.isListType() ? type.getElementType() : Type.VARIANT, Array.get(storage, i)));
      }
      return array;
    }
    return new JsonPrimitive(storage.toString());
  }

}
