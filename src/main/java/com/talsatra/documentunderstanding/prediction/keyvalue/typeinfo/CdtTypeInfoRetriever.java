/*
 * Describes a platform data type as a nested map of display metadata: names, localized labels,
 * type ids, list and record flags, and primary and foreign key field names. getTypeInfo looks up
 * the type by id and asks getFieldList for its fields. For each record-typed field, getFieldList
 * calls itself one level deeper and then getXsdInfo for that field's key names. getXsdInfo reads
 * the keys from the type's XSD schema through the schema retriever. Every level is assembled with
 * TypeInfoBuilder, so all entries share the same dictionary keys.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo;

import com.appiancorp.common.util.FormBuilderPrettyPrintUtil;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.DataType;
import com.appiancorp.type.cdt.DatatypeXsdElement;
import com.appiancorp.type.cdt.DatatypeXsdSchema;
import com.appiancorp.type.config.xsd.DatatypeXsdSchemaRetriever;
import com.appiancorp.type.util.DatatypeUtils;
import com.appiancorp.type.util.TypedValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

public class CdtTypeInfoRetriever {

  /**
   * Deepest level whose fields are listed. getFieldList returns an empty list once depth exceeds
   * this. Top-level fields are depth 0 and the fields of their record types are depth 1. A record
   * field found at depth 1 still gets its flags and keys, but its fields list is empty.
   */
  private static final int MAXIMUM_DEPTH = 1;

  private final DatatypeXsdSchemaRetriever xsdRetriever;
  private final TypeService typeService;

  public CdtTypeInfoRetriever(
      DatatypeXsdSchemaRetriever xsdRetriever,
      TypeService typeService
  ) {
    this.xsdRetriever = xsdRetriever;
    this.typeService = typeService;
  }

  /**
   * Builds the root entry. It has no name, type name or type id, only the localized type name, the
   * key lists from the type's own schema, and its field entries.
   */
  public Value<ImmutableDictionary> getTypeInfo(Long typeId, Locale userLocale) {
    final Datatype cdtDatatype = typeService.getType(typeId);
    final List<ImmutableDictionary> fields = getFieldList(cdtDatatype, userLocale, 0);
    final String cdtLocalizedName = cdtDatatype.getLocalizedName(userLocale);
    final XsdInfo xsdInfo = getXsdInfo(cdtDatatype);

    final ImmutableDictionary typeInfo = new TypeInfoBuilder()
        .setDisplayName(cdtLocalizedName)
        .setPrimaryKeys(xsdInfo.primaryKeyFields.toArray(new String[0]))
        .setForeignKeys(xsdInfo.foreignKeys.toArray(new String[0]))
        .setFields(fields.toArray(new ImmutableDictionary[0]))
        .build();

    return Type.MAP.valueOf(ImmutableDictionary.of(typeInfo));
  }

  /**
   * Returns one dictionary per instance property, in property order. The depth parameter counts
   * how many record levels lie above the current type.
   */
  private List<ImmutableDictionary> getFieldList(DataType cdtDatatype, Locale userLocale, int depth) {
    final List<ImmutableDictionary> fields = new ArrayList<>();

    if (depth > MAXIMUM_DEPTH) {
      return fields;
    }

    for (NamedTypedValue field: cdtDatatype.getInstanceProperties()) {
      final String fieldKey = field.getName();
      final String displayName = getDisplayNameForField(fieldKey);
      Datatype fieldType = typeService.getType(field.getTypeRef().getId());

      // The type name and localized type name come from the declared field type before list
      // unwrapping. For a list field they therefore name the list type, not its element type.
      final String typeName = DatatypeUtils.getOriginalQName(fieldType).getLocalPart();

      final boolean isTypeMultiple = fieldType.isListType();
      final String typeDisplayName = fieldType.getLocalizedName(userLocale);

      // if list, then the type is the list value...
      if (isTypeMultiple) {
        // From here on, fieldType is the element type, so the record check and the nested lookup
        // apply to what the list holds.
        fieldType = typeService.getType(fieldType.getTypeof());
      }

      final TypeInfoBuilder typeInfoBuilder = new TypeInfoBuilder()
          .setName(fieldKey)
          .setDisplayName(displayName)
          .setTypeName(typeName)
          .setTypeDisplayName(typeDisplayName)
          .setTypeId(field.getTypeRef().getId())
          .isListType(isTypeMultiple)
          .isRecordType(fieldType.isRecordType());

      if (fieldType.isRecordType()) {
        // Looks the element type up again by id to get the DataType that the recursive call and
        // getXsdInfo take.
        final DataType nestedType = typeService.getType(fieldType.getId());
        final List<ImmutableDictionary> nestedFields = getFieldList(nestedType, userLocale, depth + 1);
        typeInfoBuilder.setFields(nestedFields.toArray(new ImmutableDictionary[0]));

        final XsdInfo xsdInfo = getXsdInfo(nestedType);
        typeInfoBuilder.setPrimaryKeys(xsdInfo.primaryKeyFields.toArray(new String[0]));
        typeInfoBuilder.setForeignKeys(xsdInfo.foreignKeys.toArray(new String[0]));
      }

      fields.add(typeInfoBuilder.build());
    }

    return fields;
  }

  /**
   * Reads each element's JPA annotations map. An element carrying an Id annotation is a primary
   * key and one carrying JoinColumn is a foreign key. The value of its "name" XML attribute is
   * recorded, in schema element order.
   */
  private XsdInfo getXsdInfo(DataType cdtDatatype) {
    final QName cdtQName = cdtDatatype.getQualifiedName();
    final DatatypeXsdSchema xsdSchema = xsdRetriever.retrieveDatatypeXsdSchema(cdtQName);

    final List<DatatypeXsdElement> xsdElements = xsdSchema.getElements();
    final List<String> primaryKeyFields = new ArrayList<>();
    final List<String> foreignKeys = new ArrayList<>();

    for (DatatypeXsdElement xsdElement: xsdElements) {
      final Map jpaAnnotations = (Map) xsdElement.getJpaAnnotations().getValue();

      // The else-if means an element with both Id and JoinColumn is listed only as a primary key.
      if (isElementPrimaryKey(jpaAnnotations)) {
        final Map<TypedValue, TypedValue> xmlAttributeMap = (Map) xsdElement.getXmlAttributes().getValue();
        final TypedValue nameField = TypedValues.tvString("name");
        final TypedValue primaryKeyTv = xmlAttributeMap.get(nameField);
        primaryKeyFields.add(primaryKeyTv.getValue().toString());
      } else if (isElementForeignKey(jpaAnnotations)) {
        final Map<TypedValue, TypedValue> xmlAttributeMap = (Map) xsdElement.getXmlAttributes().getValue();
        final TypedValue nameField = TypedValues.tvString("name");
        final TypedValue foreignKeyTv = xmlAttributeMap.get(nameField);
        foreignKeys.add(foreignKeyTv.getValue().toString());
      }
    }

    return new XsdInfo(primaryKeyFields, foreignKeys);
  }

  private String getDisplayNameForField(String fieldKey) {
    return FormBuilderPrettyPrintUtil.prettyPrint(fieldKey);
  }

  private boolean isElementPrimaryKey(Map jpaAnnotations) {
    return jpaAnnotations.containsKey(TypedValues.tvString("Id"));
  }

  private boolean isElementForeignKey(Map jpaAnnotations) {
    return jpaAnnotations.containsKey(TypedValues.tvString("JoinColumn"));
  }


  /**
   * Pairs the two key-name lists produced by one schema scan so callers can fill both builder
   * entries from a single getXsdInfo call.
   */
  private static final class XsdInfo {
    final List<String> primaryKeyFields;
    final List<String> foreignKeys;

    private XsdInfo(List<String> primaryKeyFields, List<String> foreignKeys) {
      this.primaryKeyFields = primaryKeyFields;
      this.foreignKeys = foreignKeys;
    }
  }
}
