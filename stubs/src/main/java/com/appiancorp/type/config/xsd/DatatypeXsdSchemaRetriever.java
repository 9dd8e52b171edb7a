// Stand-in for the host platform's reader of a record type's schema: an element per field that
// carries an Id or JoinColumn annotation where the type data file marks a primary or foreign key.
package com.appiancorp.type.config.xsd;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TypeRegistry;
import com.appiancorp.type.cdt.DatatypeXsdElement;
import com.appiancorp.type.cdt.DatatypeXsdSchema;
import com.appiancorp.type.util.TypedValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

public class DatatypeXsdSchemaRetriever {
  private final TypeRegistry typeRegistry;

  public DatatypeXsdSchemaRetriever(TypeRegistry typeRegistry) {
    this.typeRegistry = typeRegistry;
  }

  public DatatypeXsdSchema retrieveDatatypeXsdSchema(QName qName) {
    List<DatatypeXsdElement> elements = new ArrayList<>();
    for (Object field : Type.getType(qName).getFieldNames()) {
      Map<TypedValue, TypedValue> annotations = new LinkedHashMap<>();
      if (typeRegistry.isKey(qName, (String) field, true)) {
        annotations.put(TypedValues.tvString("Id"), TypedValues.tvString(""));
      } else if (typeRegistry.isKey(qName, (String) field, false)) {
        annotations.put(TypedValues.tvString("JoinColumn"), TypedValues.tvString(""));
      }
      Map<TypedValue, TypedValue> attributes = new LinkedHashMap<>();
      attributes.put(TypedValues.tvString("name"), TypedValues.tvString((String) field));
      elements.add(new DatatypeXsdElement(annotations, attributes));
    }
    return new DatatypeXsdSchema(elements);
  }
}
