/*
 * Converts two kinds of type description into the shared CustomDatatype model: an AiSkillField
 * tree, and a CDT whose nested types are looked up through the TypeService. Each source is walked
 * field by field. A field becomes a CustomComplexField when it is a table or a list of records.
 * Otherwise it becomes a plain CustomField whose kind comes from getCustomFieldType. The
 * AiSkillField path recurses into nested tables at any depth and names them under the skill UUID.
 * The CDT path expands nested fields for one level only.
 */
package com.talsatra.documentunderstanding.prediction.datatypes;

import com.talsatra.documentunderstanding.client.aiskill.AiSkillField;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public class CustomDataTypeFactory {

  private final TypeService typeService;
  private static final String TABLE_TYPENAME = "TABLE";

  public CustomDataTypeFactory(TypeService typeService) {
    this.typeService = typeService;
  }

  /**
   * The skill UUID doubles as the root type's qName, and a null field list on the root yields a
   * datatype with no fields.
   */
  public CustomDatatype createCustomDatatypeFromAiSkillType(AiSkillField root, String aiSkillUuid) {
    List<CustomField> fields = Optional.ofNullable(root.getFields()).orElse(Collections.emptyList())
                                       .stream()
                                       .map(field -> createCustomFieldFromAiSkillType(field, aiSkillUuid))
                                       .filter(Optional::isPresent)
                                       .map(Optional::get)
                                       .collect(Collectors.toList());
    return new CustomDatatype(aiSkillUuid, fields);
  }

  private Optional<CustomField> createCustomFieldFromAiSkillType(AiSkillField field, String aiSkillUuid) {
    String name = field.getFieldName();
    if(TABLE_TYPENAME.equals(field.getTypeName())) {
      return Optional.of(createComplexFieldFromAiSkillType(name, field.getFields(), aiSkillUuid));
    } else {
      CustomFieldType customFieldType = getCustomFieldType(field.getTypeValue());
      return Optional.of(new CustomField(name, customFieldType));
    }
  }

  private CustomComplexField createComplexFieldFromAiSkillType(String name, List<AiSkillField> fields, String aiSkillUuid) {
    List<CustomField> nestedFields = Optional.ofNullable(fields).orElse(Collections.emptyList())
                                             .stream()
                                             .map(field -> createCustomFieldFromAiSkillType(field, aiSkillUuid))
                                             .filter(Optional::isPresent)
                                             .map(Optional::get)
                                             .collect(Collectors.toList());
    // QName.toString puts the namespace in braces, so UUID "abc" and field "items" give
    // "{abc}items".
    String typeQName = new QName(aiSkillUuid, name).toString();
    return new CustomComplexField(name, typeQName, nestedFields);
  }

  public CustomDatatype createCustomDatatypeFromCdt(Datatype dataType) {
    String qName = dataType.getQualifiedName().toString();
    List<CustomField> fields = Arrays.stream(dataType.getInstanceProperties())
             .map(prop -> createCustomFieldFromCdt(prop, false))
             .filter(Optional::isPresent)
             .map(Optional::get)
             .collect(Collectors.toList());
    return new CustomDatatype(qName, fields);
  }

  private Optional<CustomField> createCustomFieldFromCdt(NamedTypedValue namedTypedValue, boolean isNestedField) {
    String name = namedTypedValue.getName();
    if(isComplexType(namedTypedValue)) {
      return Optional.of(createComplexFieldFromCdt(name, namedTypedValue, isNestedField));
    } else {
      CustomFieldType customFieldType = getCustomFieldType(namedTypedValue.getTypeRef().getId());
      return Optional.of(new CustomField(name, customFieldType));
    }
  }

  private CustomComplexField createComplexFieldFromCdt(String name, NamedTypedValue namedTypedValue, boolean isNestedField) {
    // The property's own type is a list type, and its typeof is the record type whose qualified
    // name and properties describe the nested field.
    Datatype nestedListDatatype = typeService.getType(namedTypedValue.getTypeRef().getId());
    Datatype nestedRecordDatatype = typeService.getType(nestedListDatatype.getTypeof());

    List<CustomField> nestedFields = Collections.emptyList();
    // Only complex fields found at the top level have their record's properties read. Complex
    // fields inside them are built with an empty field list, so exactly one level of nesting is
    // kept.
    if(!isNestedField) {
      nestedFields = Arrays.stream(nestedRecordDatatype.getInstanceProperties())
                           .map(prop -> createCustomFieldFromCdt(prop, true))
                           .filter(Optional::isPresent)
                           .map(Optional::get)
                           .collect(Collectors.toList());
    }

    String typeQName = nestedRecordDatatype.getQualifiedName().toString();

    return new CustomComplexField(name, typeQName, nestedFields);
  }

  /**
   * Maps a type id to a field kind. The STRING and BOOLEAN ids are checked first, any other id
   * above 1000 counts as COMPLEX, and every remaining id is UNSUPPORTED.
   */
  private CustomFieldType getCustomFieldType(Long instanceType) {
    if(TalsatraTypeLong.STRING.equals(instanceType)) {
      return CustomFieldType.STRING;
    } else if(TalsatraTypeLong.BOOLEAN.equals(instanceType)) {
      return CustomFieldType.BOOLEAN;
    } else if(instanceType > 1000L) {
      return CustomFieldType.COMPLEX;
    } else {
      return CustomFieldType.UNSUPPORTED;
    }
  }

  /**
   * A property counts as complex only when its type is a list and the list's element type is a
   * record, so a single record or a list of primitives does not qualify.
   */
  private boolean isComplexType(NamedTypedValue namedTypedValue) {
    Datatype propDatatype = typeService.getType(namedTypedValue.getTypeRef().getId());
    Datatype propTypeOfType = typeService.getType(propDatatype.getTypeof());
    return propDatatype.isListType() && propTypeOfType.isRecordType();
  }
}
