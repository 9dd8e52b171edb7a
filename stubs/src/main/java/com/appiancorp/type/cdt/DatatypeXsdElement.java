// Stand-in for the host platform's schema element of a record type's field: its JPA annotations
// (e.g. Id, JoinColumn) and XML attributes (name), each a map of text keys to typed values.
package com.appiancorp.type.cdt;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.Map;

public class DatatypeXsdElement {
  private final Map<TypedValue, TypedValue> jpaAnnotations;
  private final Map<TypedValue, TypedValue> xmlAttributes;

  public DatatypeXsdElement(Map<TypedValue, TypedValue> jpaAnnotations, Map<TypedValue, TypedValue> xmlAttributes) {
    this.jpaAnnotations = jpaAnnotations;
    this.xmlAttributes = xmlAttributes;
  }

  public TypedValue getJpaAnnotations() {
    return new TypedValue(TalsatraTypeLong.MAP, jpaAnnotations);
  }

  public TypedValue getXmlAttributes() {
    return new TypedValue(TalsatraTypeLong.MAP, xmlAttributes);
  }
}
