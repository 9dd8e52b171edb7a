/*
 * Describes a CustomDatatype in the same dictionary shape that the CDT retriever produces, so both
 * can be consumed alike. getTypeInfo builds a root entry labelled "AI Skill" with empty key lists
 * and hands the field list to getFields. getFields maps each field through getField. STRING and
 * BOOLEAN fields take their type details from the platform type looked up through TypeService. Any
 * other field is treated as a complex field and described as a list of records whose nested fields
 * come from a further getFields call.
 */
package com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo;

import com.talsatra.documentunderstanding.prediction.datatypes.CustomComplexField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomDatatype;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.appiancorp.common.util.FormBuilderPrettyPrintUtil;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.util.DatatypeUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class TypeInfoRetriever {

  private static final String ROOT_AI_SKILL_DISPLAY_NAME = "AI Skill";

  private TypeService typeService;

  public TypeInfoRetriever(TypeService typeService) {
    this.typeService = typeService;
  }

  /**
   * Root entry only: no name, type name or type id is set, unlike field entries.
   */
  public Value<ImmutableDictionary> getTypeInfo(CustomDatatype customDatatype, Locale locale) {
    final ImmutableDictionary typeInfo = new TypeInfoBuilder()
        .setDisplayName(ROOT_AI_SKILL_DISPLAY_NAME)
        .setPrimaryKeys()
        .setForeignKeys()
        .setFields(getFields(customDatatype.getFields(), locale))
        .build();

    return Type.MAP.valueOf(ImmutableDictionary.of(typeInfo));
  }

  private ImmutableDictionary[] getFields(List<CustomField> fields, Locale locale) {
    // A null field list yields an empty array, so a datatype without fields produces an empty
    // fields entry rather than failing.
    return Optional.ofNullable(fields).orElse(Collections.emptyList())
        .stream()
        .map(field -> getField(field, locale))
        .toArray(ImmutableDictionary[]::new);
  }

  /**
   * Chooses the branch by field type. A field that is neither STRING nor BOOLEAN must be a
   * CustomComplexField, or the cast below throws ClassCastException.
   */
  private ImmutableDictionary getField(CustomField field, Locale locale) {
    final TypeInfoBuilder typeInfoBuilder = new TypeInfoBuilder();

    if (field.getType().equals(CustomFieldType.STRING)) {
      final Datatype stringDatatype = typeService.getType(TalsatraTypeLong.STRING);

      typeInfoBuilder
          .setName(field.getName())
          .setDisplayName(FormBuilderPrettyPrintUtil.prettyPrint(field.getName()))
          .isListType(stringDatatype.isListType())
          .isRecordType(stringDatatype.isRecordType())
          .setTypeName(DatatypeUtils.getOriginalQName(stringDatatype).getLocalPart())
          .setTypeDisplayName(stringDatatype.getLocalizedName(locale))
          .setTypeId(stringDatatype.getId());
    } else if (field.getType().equals(CustomFieldType.BOOLEAN)) {
      final Datatype booleanDatatype = typeService.getType(TalsatraTypeLong.BOOLEAN);

      typeInfoBuilder
          .setName(field.getName())
          .setDisplayName(FormBuilderPrettyPrintUtil.prettyPrint(field.getName()))
          .isListType(booleanDatatype.isListType())
          .isRecordType(booleanDatatype.isRecordType())
          .setTypeName(DatatypeUtils.getOriginalQName(booleanDatatype).getLocalPart())
          .setTypeDisplayName(booleanDatatype.getLocalizedName(locale))
          .setTypeId(booleanDatatype.getId());
    } else {

      // Complex fields have no platform datatype here, so their type name and labels are taken
      // from the field name itself.
      final CustomComplexField customComplexField = (CustomComplexField) field;
      final CustomDatatype complexDatatype = customComplexField.getCustomDatatype();
      // Only STRING and BOOLEAN fields are requested for the nested level, which feeds the
      // recursive getFields call below.
      final List<CustomField> complexTypeFields =
          complexDatatype
              .getFields(CustomFieldType.STRING, CustomFieldType.BOOLEAN);

      typeInfoBuilder
          .setName(field.getName())
          .setDisplayName(FormBuilderPrettyPrintUtil.prettyPrint(field.getName()))
          .setTypeName(field.getName())
          .setTypeDisplayName(FormBuilderPrettyPrintUtil.prettyPrint(field.getName()))
          .isListType(true)
          .isRecordType(true)
          .setTypeId(TalsatraTypeLong.MAP)
          .setPrimaryKeys()
          .setForeignKeys()
          .setFields(getFields(complexTypeFields, locale));
    }

    return typeInfoBuilder.build();
  }
}
