// Stand-in for the host platform's expression types: the built-in ones, lists of them, and record
// types (registered by the type-service stand-in). castStorage turns a value into this type's storage.
package com.appiancorp.core.expr.portable;

import com.appiancorp.core.Constants;
import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.ref.Devariant;
import com.appiancorp.core.expr.portable.common.Session;
import com.appiancorp.type.TalsatraTypeLong;

import java.lang.reflect.Array;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.namespace.QName;

public final class Type<T> {
  public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
  public static final String SYS_NS = "urn:host:types";
  private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();

  public static final Type<Integer> INTEGER = builtIn(TalsatraTypeLong.INTEGER, new QName(XSD_NS, "int"), Integer.class);
  public static final Type<Double> DOUBLE = builtIn(TalsatraTypeLong.DOUBLE, new QName(XSD_NS, "double"), Double.class);
  public static final Type<String> STRING = builtIn(TalsatraTypeLong.STRING, new QName(XSD_NS, "string"), String.class);
  public static final Type<Integer> BOOLEAN = builtIn(TalsatraTypeLong.BOOLEAN, new QName(XSD_NS, "boolean"), Integer.class);
  public static final Type<TimestampWithTimezone> TIMESTAMP_WITH_TZ =
      builtIn(TalsatraTypeLong.TIMESTAMP, new QName(XSD_NS, "dateTime"), TimestampWithTimezone.class);
  public static final Type<Integer> DOCUMENT = builtIn(TalsatraTypeLong.DOCUMENT, new QName(SYS_NS, "Document"), Integer.class);
  public static final Type<Integer> FOLDER = builtIn(TalsatraTypeLong.FOLDER, new QName(SYS_NS, "Folder"), Integer.class);
  public static final Type<String> ENCRYPTED_TEXT =
      builtIn(TalsatraTypeLong.ENCRYPTED_TEXT, new QName(SYS_NS, "EncryptedText"), String.class);
  public static final Type<ImmutableDictionary> MAP = builtIn(TalsatraTypeLong.MAP, new QName(SYS_NS, "Map"), ImmutableDictionary.class);
  public static final Type<Dictionary> DICTIONARY = builtIn(TalsatraTypeLong.DICTIONARY, new QName(SYS_NS, "Dictionary"), Dictionary.class);
  public static final Type<Value> VARIANT = builtIn(TalsatraTypeLong.VARIANT, new QName(SYS_NS, "Variant"), Value.class);
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();
  public static final Type<Integer[]> LIST_OF_DOCUMENT = DOCUMENT.listOf();
  public static final Type<Value[]> LIST_OF_VARIANT = VARIANT.listOf();

  private final Long id;
  private final QName qName;
  private final Class<?> storage;
  private final Type<?> elementType;
  private final List<String> fieldNames = new ArrayList<>();
  private final List<Type<?>> fieldTypes = new ArrayList<>();
  private final boolean record;

  private Type(Long id, QName qName, Class<?> storage, Type<?> elementType, boolean record) {
    this.id = id;
    this.qName = qName;
    this.storage = storage;
    this.elementType = elementType;
    this.record = record;
    BY_ID.put(id, this);
    BY_QNAME.putIfAbsent(qName, this);
  }

  private static <T> Type<T> builtIn(Long id, QName qName, Class<T> storage) {
    return new Type<>(id, qName, storage, null, false);
  }

  /** Registers a record type; its fields are set afterwards, so that types may refer to each other. */
  public static Type<Record> registerRecordType(Long id, QName qName) {
    return new Type<>(id, qName, Record.class, null, true);
  }

  public void addField(String name, Type<?> type) {
    fieldNames.add(name);
    fieldTypes.add(type);
  }

  public static Type<Object> getType(Long id) {
    @SuppressWarnings("unchecked")
    Type<Object> type = (Type<Object>) BY_ID.get(id);
    if (type == null) {
      throw new IllegalArgumentException("No type with id " + id);
    }
    return type;
  }

  @SuppressWarnings("rawtypes")
  public static Type getType(QName qName) {
    Type<?> type = BY_QNAME.get(qName);
    if (type == null) {
      throw new IllegalArgumentException("No type named " + qName);
    }
    return type;
  }

  public static boolean exists(Long id) {
    return BY_ID.containsKey(id);
  }

  public static Value<Integer> getBooleanValue(Boolean b) {
    return b != null && b ? Value.TRUE : Value.FALSE;
  }

  public static boolean isType(Type<?> type, Type<?> other) {
    return type.equals(other);
  }

  @SuppressWarnings("unchecked")
  public synchronized <L> Type<L> listOf() {
    Type<?> list = BY_ID.get(id + TalsatraTypeLong.LIST);
    if (list == null) {
      list = new Type<>(id + TalsatraTypeLong.LIST,
          new QName(qName.getNamespaceURI(), qName.getLocalPart() + "?list"),
          Array.newInstance(storage, 0).getClass(), this, false);
    }
    return (Type<L>) list;
  }

  public Long getTypeId() {
    return id;
  }

  public QName getQName() {
    return qName;
  }

  public boolean isListType() {
    return elementType != null;
  }

  public Type<?> getElementType() {
    return elementType;
  }

  public boolean isRecordType() {
    return record;
  }

  public boolean isVariantOrListOfVariant() {
    return this == VARIANT || elementType == VARIANT;
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  public List<Type<?>> getFieldTypes() {
    return fieldTypes;
  }

  public boolean isType(Type<?> other) {
    return equals(other);
  }

  public Value<T> valueOf(T storage) {
    return new Value<>(this, storage);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  public Value<T> cast(Value<?> value, Session session) {
    return valueOf(castStorage(value, session));
  }

  @SuppressWarnings("unchecked")
  public T castStorage(Value<?> value, Session session) {
    if (value == null) {
      return null;
    }
    Value<?> v = this == VARIANT ? value : Devariant.devariant(value);
    if (this == VARIANT) {
      return (T) v;
    }
    return (T) convert(v.getValue(), v.getType());
  }

  /** Turns the storage of a value of type {@code from} into this type's storage. */
  public Object convert(Object raw, Type<?> from) {
    if (raw == null) {
      return null;
    }
    if (raw instanceof Value) {
      Value<?> v = Devariant.devariant((Value<?>) raw);
      return this == VARIANT ? v : convert(v.getValue(), v.getType());
    }
    if (this == VARIANT) {
      return Value.valueOf(null, raw);
    }
    if (elementType != null) {
      Object[] items = raw instanceof Collection ? ((Collection<?>) raw).toArray()
          : raw.getClass().isArray() ? toArray(raw) : new Object[] {raw};
      Object result = Array.newInstance(elementType.storage, items.length);
      for (int i = 0; i < items.length; i++) {
        Array.set(result, i, elementType.convert(items[i], from == null ? null : from.elementType));
      }
      return result;
    }
    if (record) {
      return toRecord(raw);
    }
    if (storage.isInstance(raw) && from != BOOLEAN) {
      return raw;
    }
    if (this == STRING || this == ENCRYPTED_TEXT) {
      if (from == BOOLEAN && raw instanceof Integer) {
        return String.valueOf(((Integer) raw) != 0);
      }
      if (raw instanceof Double && ((Double) raw) == Math.rint((Double) raw) && !((Double) raw).isInfinite()) {
        return String.valueOf(((Double) raw).longValue());
      }
      return raw.toString();
    }
    if (this == BOOLEAN) {
      if (raw instanceof Boolean) {
        return (Boolean) raw ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
      }
      if (raw instanceof Number) {
        return ((Number) raw).doubleValue() != 0 ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
      }
      if (raw instanceof String && ("true".equalsIgnoreCase((String) raw) || "false".equalsIgnoreCase((String) raw))) {
        return Boolean.parseBoolean((String) raw) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
      }
    } else if (this == INTEGER || this == DOCUMENT || this == FOLDER) {
      if (raw instanceof Number) {
        return ((Number) raw).intValue();
      }
      if (raw instanceof String) {
        try {
          return Integer.parseInt(((String) raw).trim());
        } catch (NumberFormatException e) {
          throw new ScriptException("Cannot cast \"" + raw + "\" to " + qName.getLocalPart());
        }
      }
    } else if (this == DOUBLE) {
      if (raw instanceof Number) {
        return ((Number) raw).doubleValue();
      }
      if (raw instanceof String) {
        try {
          return Double.parseDouble(((String) raw).trim());
        } catch (NumberFormatException e) {
          throw new ScriptException("Cannot cast \"" + raw + "\" to " + qName.getLocalPart());
        }
      }
    } else if (this == TIMESTAMP_WITH_TZ) {
      if (raw instanceof Number) {
        return new TimestampWithTimezone(((Number) raw).longValue());
      }
      if (raw instanceof String) {
        return new TimestampWithTimezone(Instant.parse((String) raw).toEpochMilli());
      }
    } else if (this == MAP) {
      return ImmutableDictionary.of(fieldsOf(raw));
    } else if (this == DICTIONARY) {
      Dictionary dictionary = new Dictionary();
      fieldsOf(raw).forEach(dictionary::put);
      return dictionary;
    }
    throw new ScriptException("Cannot cast a value of type " + (from == null ? raw.getClass().getSimpleName()
        : from.qName.getLocalPart()) + " to " + qName.getLocalPart());
  }

  private Record toRecord(Object raw) {
    if (raw instanceof Record && ((Record) raw).getType().equals(this)) {
      return (Record) raw;
    }
    Object[] values = new Object[fieldNames.size()];
    if (raw.getClass().isArray()) {
      Object[] items = toArray(raw);
      for (int i = 0; i < values.length && i < items.length; i++) {
        values[i] = fieldTypes.get(i).convert(items[i], null);
      }
    } else {
      Map<String, Value> fields = fieldsOf(raw);
      for (int i = 0; i < values.length; i++) {
        values[i] = fieldTypes.get(i).convert(fields.get(fieldNames.get(i)), null);
      }
    }
    return new Record(this, values);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<String, Value> fieldsOf(Object raw) {
    Map<String, Value> fields = new LinkedHashMap<>();
    if (raw instanceof Record) {
      Record r = (Record) raw;
      for (String name : r.getType().getFieldNames()) {
        fields.put(name, r.getValue(name));
      }
    } else if (raw instanceof Map) {
      ((Map<?, ?>) raw).forEach((k, v) -> fields.put(String.valueOf(k), Value.valueOf(null, v)));
    } else {
      throw new ScriptException("Cannot cast " + raw.getClass().getSimpleName() + " to " + qName.getLocalPart());
    }
    return fields;
  }

  /** The items of a Java array of any component type. */
  static Object[] toArray(Object array) {
    Object[] items = new Object[Array.getLength(array)];
    for (int i = 0; i < items.length; i++) {
      items[i] = Array.get(array, i);
    }
    return items;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && ((Type<?>) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return qName.getLocalPart();
  }
}
