/*
 * Holds a datatype's qualified name, the same name with any version suffix cut off, and its list
 * of fields. Callers can select fields or field names by field kind.
 */
package com.talsatra.documentunderstanding.prediction.datatypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom data type replacement for {@link com.appiancorp.suiteapi.type.Datatype} to decouple and reuse code for multiple data type sources
 */
public class CustomDatatype {

  private final String qName;
  private final String unversionedQName;
  private final List<CustomField> fields;

  public CustomDatatype(String qName, List<CustomField> fields) {
    this.qName = qName;
    // Keeps the text before the last "^", so "{ns}Invoice^3" becomes "{ns}Invoice", while a name
    // without "^" is kept whole.
    this.unversionedQName = StringUtils.substringBeforeLast(qName, "^");
    // A null field list is stored as an empty one, so the getters below never see null.
    this.fields = fields != null ? fields : Collections.emptyList();
  }

  public String getQName() {
    return qName;
  }

  public String getUnversionedQName() {
    return unversionedQName;
  }

  /**
   * Gets datatype fields with specified types.
   */
  public List<CustomField> getFields(CustomFieldType... fieldTypes) {
    // Passing no kinds returns the stored list itself, unfiltered.
    if(fieldTypes == null || fieldTypes.length == 0) {
      return fields;
    }

    List<CustomFieldType> validFieldTypes = Arrays.asList(fieldTypes);
    return fields.stream()
                 .filter(field -> validFieldTypes.contains(field.getType()))
                 .collect(Collectors.toList());
  }

  /**
   * Gets names of datatype fields with specified types.
   */
  public Set<String> getFieldNames(CustomFieldType... fieldTypes) {
    // Collecting into a set collapses duplicate names.
    return getFields(fieldTypes).stream()
                  .map(CustomField::getName)
                  .collect(Collectors.toSet());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CustomDatatype that = (CustomDatatype) o;
    // Equality covers both names and the field list, so two datatypes with the same name but
    // different fields are not equal.
    return Objects.equals(qName, that.qName) &&
        Objects.equals(unversionedQName, that.unversionedQName) &&
        Objects.equals(fields, that.fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(qName, unversionedQName, fields);
  }
}
