/*
 * Wraps an ImmutableDictionaryBuilder with fluent setters that store each property as a typed
 * portable value under a fixed key, such as STRING, INTEGER, boolean, list of map or list of
 * string. Both retrievers build every entry through these setters, which keeps the keys consistent
 * across root, field and nested-field dictionaries. Any setter left uncalled leaves its key out of
 * the result.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.storedprocedure.util.ImmutableDictionaryBuilder;

public class TypeInfoBuilder {

  static final String FIELD_NAME_KEY = "name";
  static final String FIELD_DISPLAY_NAME_KEY = "displayName";
  static final String FIELD_TYPE_NAME_KEY = "typeName";
  static final String FIELD_IS_LIST_TYPE_KEY = "isListType";
  static final String FIELD_TYPE_DISPLAY_NAME_KEY = "typeDisplayName";
  static final String FIELD_IS_RECORD_TYPE_KEY = "isRecordType";
  static final String FIELD_TYPE_ID_KEY = "typeId";
  static final String FIELD_FIELDS_KEY = "fields";
  static final String FIELD_PK_FIELDS_KEY = "primaryKeyFields";
  static final String FIELD_FK_FIELDS_KEY = "foreignKeys";

  private final ImmutableDictionaryBuilder builder;

  public TypeInfoBuilder() {
    this.builder = ImmutableDictionaryBuilder.builder();
  }

  public ImmutableDictionary build() {
    return builder.build();
  }

  public TypeInfoBuilder setName(String name) {
    builder.put(FIELD_NAME_KEY, Type.STRING.valueOf(name));
    return this;
  }

  public TypeInfoBuilder setDisplayName(String displayName) {
    builder.put(FIELD_DISPLAY_NAME_KEY, Type.STRING.valueOf(displayName));
    return this;
  }

  public TypeInfoBuilder setTypeName(String typeName) {
    builder.put(FIELD_TYPE_NAME_KEY, Type.STRING.valueOf(typeName));
    return this;
  }

  public TypeInfoBuilder setTypeDisplayName(String typeDisplayName) {
    builder.put(FIELD_TYPE_DISPLAY_NAME_KEY, Type.STRING.valueOf(typeDisplayName));
    return this;
  }

  public TypeInfoBuilder setTypeId(Long typeId) {
    // Math.toIntExact throws ArithmeticException for an id outside the int range. Ids up to
    // 2147483647 are stored, larger ones fail instead of wrapping.
    builder.put(FIELD_TYPE_ID_KEY, Type.INTEGER.valueOf(Math.toIntExact(typeId)));
    return this;
  }

  public TypeInfoBuilder isListType(boolean isListType) {
    builder.put(FIELD_IS_LIST_TYPE_KEY, Type.getBooleanValue(isListType));
    return this;
  }

  public TypeInfoBuilder isRecordType(boolean isRecordType) {
    builder.put(FIELD_IS_RECORD_TYPE_KEY, Type.getBooleanValue(isRecordType));
    return this;
  }

  /**
   * Varargs let callers pass an array of nested entries. Calling it with no arguments stores an
   * empty list, as the retrievers do for key lists.
   */
  public TypeInfoBuilder setFields(ImmutableDictionary... fields) {
    builder.put(FIELD_FIELDS_KEY, Type.LIST_OF_MAP.valueOf(fields));
    return this;
  }

  public TypeInfoBuilder setPrimaryKeys(String... primaryKeys) {
    // Calling setPrimaryKeys() with no arguments stores an empty list rather than omitting the
    // key, which the AI Skill retriever relies on.
    builder.put(FIELD_PK_FIELDS_KEY, Type.LIST_OF_STRING.valueOf(primaryKeys));
    return this;
  }

  public TypeInfoBuilder setForeignKeys(String... foreignKeys) {
    builder.put(FIELD_FK_FIELDS_KEY, Type.LIST_OF_STRING.valueOf(foreignKeys));
    return this;
  }
}
