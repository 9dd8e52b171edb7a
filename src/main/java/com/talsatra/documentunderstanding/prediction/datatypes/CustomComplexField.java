/*
 * Describes a field of COMPLEX kind whose nested structure is kept as its own CustomDatatype,
 * built from the given type name and nested fields.
 */
package com.talsatra.documentunderstanding.prediction.datatypes;

import java.util.List;

public class CustomComplexField extends CustomField {

  private CustomDatatype customDatatype;

  public CustomComplexField(String fieldName, String typeQName, List<CustomField> typeFields) {
    super(fieldName, CustomFieldType.COMPLEX);
    this.customDatatype = new CustomDatatype(typeQName, typeFields);
  }

  public CustomDatatype getCustomDatatype() {
    return customDatatype;
  }
}
