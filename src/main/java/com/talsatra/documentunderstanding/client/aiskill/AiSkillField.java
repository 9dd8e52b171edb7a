package com.talsatra.documentunderstanding.client.aiskill;

import com.appiancorp.type.TalsatraTypeLong;

import java.util.List;
import java.util.Locale;

/**
 * A field of an AI Skill document structure: its name, its type name as the skill gives it
 * ("text", "boolean", "TABLE") and, for tables, the fields of a row.
 */
public class AiSkillField {

  private static final String TEXT_TYPENAME = "text";
  private static final String BOOLEAN_TYPENAME = "boolean";

  private final String fieldName;
  private final String typeName;
  private final List<AiSkillField> fields;

  public AiSkillField(String name, String type, List<AiSkillField> fields) {
    this.fieldName = name;
    this.typeName = type;
    this.fields = fields;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getTypeName() {
    return typeName;
  }

  /**
   * The host type id of the field: text and boolean map to their host types, any other or missing
   * type name to Any Type (a table is known by its type name "TABLE" alone)
   */
  public Long getTypeValue() {
    if (typeName == null) {
      return TalsatraTypeLong.VARIANT;
    }
    switch (typeName.toLowerCase(Locale.ROOT)) {
      case TEXT_TYPENAME:
        return TalsatraTypeLong.STRING;
      case BOOLEAN_TYPENAME:
        return TalsatraTypeLong.BOOLEAN;
      default:
        return TalsatraTypeLong.VARIANT;
    }
  }

  public List<AiSkillField> getFields() {
    return fields;
  }

}
